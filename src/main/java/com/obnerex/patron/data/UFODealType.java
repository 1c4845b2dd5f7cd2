/*
 * Maps integer deal-type codes to constants; getType scans every constant and returns ENone for
 * unknown codes, so 3 yields ENone.
 */
package com.obnerex.patron.data;

public enum UFODealType
{
    EAMOUNT(1), EPERCENTAGE(2), EGetFreeItem(4), ENone(0);

    private int mType;

    private UFODealType(int type)
    {
        this.mType = type;
    }

    public int type()
    {
        return mType;
    }

    public static UFODealType getType( int type)
    {
        for( UFODealType value :  UFODealType.values())
        {
            if(value.type() == type)
                return value;
        }
        return ENone;
    }
}
