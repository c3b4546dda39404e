/*
 * Keeps twenty-two one-character public fields and joins them in field-number order: firstHalf
 * concatenates fields 1 to 11, secondHalf fields 12 to 22, and describe returns both halves
 * joined.
 */
package com.torrolia.videoplayertannan;

public class UrlFragments {
    /**
     * The fields are public and not final, so a change to any of them shows in the next describe
     * call, which builds the string anew each time.
     */
    public String fragment1 = "h";
    public String fragment2 = "t";
    public String fragment3 = "p";
    public String fragment4 = ":";
    public String fragment5 = "/";
    public String fragment6 = "i";
    public String fragment7 = "v";
    public String fragment8 = "s";
    public String fragment9 = "e";
    public String fragment10 = "r";
    public String fragment11 = "n";
    public String fragment12 = "n";
    public String fragment13 = "e";
    public String fragment14 = "o";
    public String fragment15 = "k";
    public String fragment16 = "k";
    public String fragment17 = "e";
    public String fragment18 = "y";
    public String fragment19 = "-";
    public String fragment20 = "n";
    public String fragment21 = "v";
    public String fragment22 = "a";

    public String describe() {
        return firstHalf() + secondHalf();
    }

    public String firstHalf() {
        return fragment1 + fragment2 + fragment3 + fragment4 + fragment5 + fragment6 + fragment7 + fragment8 + fragment9
                + fragment10 + fragment11;
    }

    public String secondHalf() {
        return fragment12 + fragment13 + fragment14 + fragment15 + fragment16 + fragment17 + fragment18 + fragment19
                + fragment20 + fragment21 + fragment22;
    }
}
