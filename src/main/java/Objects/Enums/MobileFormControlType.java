/*
 * Control kinds that MobileFormControlRO uses to tag each form control; NotSet is declared first,
 * so its ordinal is zero.
 */
package Objects.Enums;

public enum MobileFormControlType{
    NotSet,
    Textarea,
    NameAndDanishAddress,
    DropDown,
    Datepicker,
    ControlLabel,
    ImmutableTextarea,
    FolderSelectorField,
    ContactInformationTextarea,
    FileControl,
    TextField,
    LabelWithoutInput,
    Checkbox,
    RadioButtonGroup,
    CountryPicker,
    CurrencyPicker,
    NumberField,
    Map
}
