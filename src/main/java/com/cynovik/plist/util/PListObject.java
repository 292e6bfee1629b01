package com.cynovik.plist.util;

/**
 * A value read from a property list: a PListString, a PListArray or a PListDict.
 */
public abstract class PListObject {
}
