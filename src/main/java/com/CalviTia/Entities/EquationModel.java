/*
 * Pairs a type string with a text string. Both are set in the constructor and can be replaced
 * through setters, with no checks on either value.
 */
package com.CalviTia.Entities;

public class EquationModel {
    private String mType;
    private String mString;

    public EquationModel(String mType, String mString) {
        this.mType = mType;
        this.mString = mString;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmString() {
        return mString;
    }

    public void setmString(String mString) {
        this.mString = mString;
    }
}
