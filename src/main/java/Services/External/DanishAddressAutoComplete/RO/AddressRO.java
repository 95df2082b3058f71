/*
 * Address record that holds most values as strings. The x and y coordinates are doubles, and
 * status and darstatus are longs.
 */
package Services.External.DanishAddressAutoComplete.RO;

import java.io.Serializable;

public class AddressRO implements Serializable {

    public String id;

    public String href;

    public String adgangsadresseid;

    public String vejnavn;

    public String vejkode;

    public String husnr;

    public String etage;

    /**
     * The field name contains a non-ASCII character, so any mapper that matches fields by name
     * must keep it exactly.
     */
    public String dør;

    public String supplerendebynavn;

    public String postnr;

    public String postnrnavn;

    public String stormodtagerpostnr;

    public String stormodtagerpostnrnavn;

    public String kommunekode;

    public String adresseringsvejnavn;

    public double x;

    public double y;

    public long status;

    public long darstatus;

}
