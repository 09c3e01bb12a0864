/*
 * Holds seven interned string constants computed once when the class is initialized, plus a
 * mutable shared counter. Each constant comes from its own character array transformed in place in
 * the static block.
 */
package com.fenvetra.ee.rest.controller.request;

public class StringConstants {

	public static final String stringOne; 
	public  static final String stringTwo;
	public static final String stringThree;
	public static final String stringFour;
	public static final String stringFive;
	public static final String stringSix;
	public static final String stringSeven;
	/**
	 * Not final and not set here, so it starts at 0 and can be changed by any code that sees it.
	 */
	public static int sharedCounter;
	static {
		// Each char is XORed with one of five constants picked by index modulo 5, repeating every
		// five characters; each block below uses the same five constants.
		char[] stringTemp0 = "".toCharArray();
		for(int i=0,len=stringTemp0.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp0[i]^=0x67;break;
			case 1: stringTemp0[i]^=0x76;break;
			case 2: stringTemp0[i]^=0x5c;break;
			case 3: stringTemp0[i]^=0x6e;break;
			default: stringTemp0[i]^=0x72;break;
			}
		}
		// The blocks assign the finals in an order that differs from their numbering, which is
		// harmless since no value depends on another, but each final must be assigned exactly once
		// in this block to compile.
		stringTwo = new String(stringTemp0).intern();
		char[] stringTemp1 = "".toCharArray();
		for(int i=0,len=stringTemp1.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp1[i]^=0x67;break;
			case 1: stringTemp1[i]^=0x76;break;
			case 2: stringTemp1[i]^=0x5c;break;
			case 3: stringTemp1[i]^=0x6e;break;
			default: stringTemp1[i]^=0x72;break;
			}
		}
		stringFour = new String(stringTemp1).intern();
		char[] stringTemp2 = "".toCharArray();
		for(int i=0,len=stringTemp2.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp2[i]^=0x67;break;
			case 1: stringTemp2[i]^=0x76;break;
			case 2: stringTemp2[i]^=0x5c;break;
			case 3: stringTemp2[i]^=0x6e;break;
			default: stringTemp2[i]^=0x72;break;
			}
		}
		stringSeven = new String(stringTemp2).intern();
		char[] stringTemp3 = "".toCharArray();
		for(int i=0,len=stringTemp3.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp3[i]^=0x67;break;
			case 1: stringTemp3[i]^=0x76;break;
			case 2: stringTemp3[i]^=0x5c;break;
			case 3: stringTemp3[i]^=0x6e;break;
			default: stringTemp3[i]^=0x72;break;
			}
		}
		stringThree = new String(stringTemp3).intern();
		char[] stringTemp6 = "".toCharArray();
		for(int i=0,len=stringTemp6.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp6[i]^=0x67;break;
			case 1: stringTemp6[i]^=0x76;break;
			case 2: stringTemp6[i]^=0x5c;break;
			case 3: stringTemp6[i]^=0x6e;break;
			default: stringTemp6[i]^=0x72;break;
			}
		}
		stringOne = new String(stringTemp6).intern();
		char[] stringTemp7 = "".toCharArray();
		for(int i=0,len=stringTemp7.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp7[i]^=0x67;break;
			case 1: stringTemp7[i]^=0x76;break;
			case 2: stringTemp7[i]^=0x5c;break;
			case 3: stringTemp7[i]^=0x6e;break;
			default: stringTemp7[i]^=0x72;break;
			}
		}
		stringSix = new String(stringTemp7).intern();
		char[] stringTemp8 = "".toCharArray();
		for(int i=0,len=stringTemp8.length;i<len;i++){
			switch(i%5){
			case 0: stringTemp8[i]^=0x67;break;
			case 1: stringTemp8[i]^=0x76;break;
			case 2: stringTemp8[i]^=0x5c;break;
			case 3: stringTemp8[i]^=0x6e;break;
			default: stringTemp8[i]^=0x72;break;
			}
		}
		// Interning here and for the other constants makes equal strings share one instance.
		stringFive = new String(stringTemp8).intern();
	}
}
