/*
 * Holds an RGBA colour as four float components, set once from explicit values or from a colour
 * name and never changed afterwards since there are no setters. ImageProcessing passes these
 * components through the getters to the colorProc script as high-contrast foreground and
 * background colours.
 */
package br.com.zalsavio.lupaterra.utils;

import android.util.Log;

public class MyColor
{
    /**
     * Components are stored as given, without clamping; the named colours use only 0 and 1, always
     * with alpha 1.
     */
    private float r;
    private float g;
    private float b;
    private float a;

    public MyColor(float r, float g, float b, float a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * Matching is case-sensitive substring search in the order WHITE, BLUE, YELLOW, GREEN, so a
     * name containing several takes the first; any other name gives opaque black.
     */
    public MyColor(String colorName)
    {
        if (colorName.contains("WHITE"))
        {
            this.r = 1;
            this.g = 1;
            this.b = 1;
            this.a = 1;
            Log.d("debug", "Creating color White");
        }
        else if (colorName.contains("BLUE"))
        {
            this.r = 0;
            this.g = 0;
            this.b = 1;
            this.a = 1;
            Log.d("debug", "Creating color Blue");
        }
        else if (colorName.contains("YELLOW"))
        {
            this.r = 1;
            this.g = 1;
            this.b = 0;
            this.a = 1;
            Log.d("debug", "Creating color Yellow");
        }
        else if (colorName.contains("GREEN"))
        {
            this.r = 0;
            this.g = 1;
            this.b = 0;
            this.a = 1;
            Log.d("debug", "Creating color Green");
        }
        else
        {
            this.r = 0;
            this.g = 0;
            this.b = 0;
            this.a = 1;
            Log.d("debug", "Creating color Black");
        }
    }

    public float getR()
    {
        return r;
    }

    public float getG()
    {
        return g;
    }

    public float getB()
    {
        return b;
    }

    public float getA()
    {
        return a;
    }
}
