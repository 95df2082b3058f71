package Logics;

// Wrapping all the needed information into one object.
public class RestCallInit<DTO, RTO> {
    public String mCommand;
    public DTO DTO;
    public Class<RTO> RTOClass;

    /**
     * Stores the three values unchanged; none of them is checked for null here.
     */
    public RestCallInit(String command, DTO dto, Class<RTO> RTOClass) {
        mCommand = command;
        DTO = dto;
        this.RTOClass = RTOClass;
    }
}
