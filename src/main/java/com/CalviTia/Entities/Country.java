/*
 * Builds a country from a two-letter code and looks up its display name and flag drawable from app
 * resources. Only the Egypt and Qatar codes from CountryCodes are recognised.
 */
package com.CalviTia.Entities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.CalviTia.buddy.R;

public class Country {

    private String countryName;
    private String countryCode;
    private Drawable countryFlag;

    public Country(String countryCode, Context ctx)
    {

        setCountryCode(countryCode, ctx);

    }

    public String getCountryName()
    {
        return countryName;
    }
    public String getCountryCode()
    {
        return countryCode;
    }


    /**
     * Sets code, name and flag together, and only for a matching code. Any other code leaves all
     * three fields unchanged, so a new Country built with it has null fields. A null code throws
     * NullPointerException from the string switch.
     */
    public void setCountryCode(String countryCode, Context context)
    {


        switch (countryCode) {
            case CountryCodes.egypt_code:
                this.countryCode = countryCode;
                countryName = context.getString(R.string.egypt);
                countryFlag = context.getResources().getDrawable(R.drawable.flag_egypt);
                break;
            case CountryCodes.qatar_code:
                this.countryCode = countryCode;
                countryName = context.getString(R.string.qatar);
                countryFlag = context.getResources().getDrawable(R.drawable.flag_qatar);
                break;

        }

    }

    public Drawable getCountryFlag() {
        return countryFlag;
    }
}
