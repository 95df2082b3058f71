/*
 * One address suggestion: the display text in tekst and the AddressRO details in adresse.
 */
package Services.External.DanishAddressAutoComplete;

import Services.External.DanishAddressAutoComplete.RO.AddressRO;

import java.io.Serializable;

public class DanishAddressAutoCompleteRO implements Serializable {

    public String tekst;

    public AddressRO adresse;

    /**
     * Rendering the object as a string yields tekst, or null when tekst is unset.
     */
    @Override
    public String toString() {
        return tekst;
    }
}
