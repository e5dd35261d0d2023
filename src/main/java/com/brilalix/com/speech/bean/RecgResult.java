/*
 * Bean for one recognition entry: a type, a code, names in three text variants, and a rank value
 * that sets its sort order.
 */
package com.brilalix.com.speech.bean;

import androidx.annotation.NonNull;

public class RecgResult implements Comparable
{

    private String type;
    private String code;
    private String nameEN;
    private String nameSC;
    private String nameTW;
    /**
     * Not set by either constructor, so it stays 0 until setIndexValue is called.
     */
    private long indexValue;

    public RecgResult(){}

    public RecgResult(String type, String code, String nameEN, String nameSC, String nameTW)
    {
        this.type = type;
        this.code = code;
        this.nameEN = nameEN;
        this.nameSC = nameSC;
        this.nameTW = nameTW;
    }

    @Override
    public int compareTo(@NonNull Object o)
    {
        // Sorts by indexValue in descending order, so a value of 5 comes before 2 and equal values
        // compare as 0; the argument is cast to RecgResult, so comparing with any other type
        // throws ClassCastException.
        return indexValue > ((RecgResult)o).getIndexValue() ? -1 : (indexValue == ((RecgResult)o).getIndexValue() ? 0 : 1);
    }

    public String getCode()
    {
        return code;
    }

    public long getIndexValue()
    {
        return indexValue;
    }

    public String getNameEN()
    {
        return nameEN;
    }

    public String getNameSC()
    {
        return nameSC;
    }

    public String getNameTW()
    {
        return nameTW;
    }

    public String getType()
    {
        return type;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setIndexValue(long indexValue)
    {
        this.indexValue = indexValue;
    }

    public void setNameEN(String nameEN)
    {
        this.nameEN = nameEN;
    }

    public void setNameSC(String nameSC)
    {
        this.nameSC = nameSC;
    }

    public void setNameTW(String nameTW)
    {
        this.nameTW = nameTW;
    }

    public void setType(String type)
    {
        this.type = type;
    }

}
