/*
 * Country codes used as switch case labels in Country, which needs them to stay compile-time
 * constants.
 */
package com.CalviTia.Entities;

public class CountryCodes {

    public static final String egypt_code = "EG";
    public static final String qatar_code = "QA";

}
