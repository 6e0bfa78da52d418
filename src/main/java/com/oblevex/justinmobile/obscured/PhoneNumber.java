/*
 * Mutable holder for a phone number whose equality and hash cover all four fields (country code,
 * number, extension and label), treating two nulls as equal, while toString joins only the country
 * code and the number.
 */
package com.oblevex.justinmobile.obscured;

/**
 * Phone number with optional country code, extension and label
 */
public class PhoneNumber {
    private String countryCode;
    private String number;
    private String extension;
    private String label;

    /**
     * Leaves every field null, and toString then returns null.
     */
    public PhoneNumber(){}

    public PhoneNumber(String number){
        // Country code, extension and label are null, so toString yields the bare number.
        this(null, number, null, null);
    }

    public PhoneNumber(String countryCode, String number, String extension, String label){
        this.countryCode = countryCode;
        this.number = number;
        this.extension = extension;
        this.label = label;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneNumber that = (PhoneNumber) o;

        // Each field is compared null-safely: two nulls match, but null against a value does not.
        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null)
            return false;
        if (number != null ? !number.equals(that.number) : that.number != null) return false;
        if (extension != null ? !extension.equals(that.extension) : that.extension != null)
            return false;
        // The label takes part, so the same number with different labels is unequal.
        return label != null ? label.equals(that.label) : that.label == null;

    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier fold over the same four fields, so equal objects hash equally;
        // null fields contribute 0.
        int result = countryCode != null ? countryCode.hashCode() : 0;
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (extension != null ? extension.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Extension and label are left out. For example, country code "44" and number "7000" give
        // "+447000", with no separator.
        if (countryCode == null) return number;
        else return "+" + countryCode + number;
    }
}
