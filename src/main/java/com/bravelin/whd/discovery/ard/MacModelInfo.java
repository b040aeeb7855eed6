/*
 * Translates hardware model identifier strings into readable model names through one lookup method
 * backed by a static table. The table is built lazily on the first call and reused by every later
 * call. Because the method is static synchronized, building and lookups are serialized on the
 * class, so two first callers cannot both build it. Unknown identifiers pass through unchanged, so
 * a non-null input always yields a displayable string, and null comes back as null.
 */
package com.bravelin.whd.discovery.ard;

import com.webobjects.foundation.NSMutableDictionary;

/**
 * MacModelInfo caches the hash of model IDs and names.
 */
public class MacModelInfo {

    /**
     * Maps model identifier strings (the keys) to display names (the values). It stays null until
     * the first call to nameForModelId, which is the only code that assigns or reads it, so every
     * access happens while holding the class lock.
     */
    private static NSMutableDictionary _modelNameDict = null;

    /**
     * Returns the readable name for a model ID, or the ID itself when it is unknown or null.
     */
    static synchronized String nameForModelId(String anModelId) {

        // The null check and the fill below both run under the class monitor, so the table is
        // built once per class load and every later call goes straight to the lookup.
        if (_modelNameDict == null) {
            // The lock is held for the whole fill, so no caller can see the table while it is only
            // partly populated.
            _modelNameDict = new NSMutableDictionary();
            // setObjectForKey takes the value first and the key second, so each line maps the
            // right-hand identifier to the left-hand name. Several identifiers may share one name
            // (PowerBook2,1 and PowerBook4,4 both give "iBook"). A repeated key would replace the
            // earlier entry without warning, so a new entry needs an identifier that is not
            // already listed.
            _modelNameDict.setObjectForKey("PC Compatible", "GenericPC");
            _modelNameDict.setObjectForKey("Macintosh Intel DPS", "ADP2,1");
            _modelNameDict.setObjectForKey("PowerMac G3 series", "AAPL,Gossamer");
            _modelNameDict.setObjectForKey("PowerBook G3 series", "AAPL,PowerBook1998");
            _modelNameDict.setObjectForKey("PowerMac G3", "AAPL,PowerMac G3");
            _modelNameDict.setObjectForKey("PowerBook G3 Series 1999", "PowerBook1,1");
            _modelNameDict.setObjectForKey("iBook", "PowerBook2,1");
            _modelNameDict.setObjectForKey("iBook (FireWire)", "PowerBook2,2");
            _modelNameDict.setObjectForKey("PowerBook G3 (FireWire)", "PowerBook3,1");
            _modelNameDict.setObjectForKey("PowerBook G4 Titanium", "PowerBook3,2");
            _modelNameDict.setObjectForKey("PowerBook G4 Titanium (Oct 2001)", "PowerBook3,3");
            _modelNameDict.setObjectForKey("PowerBook G4 Titanium (May 2002)", "PowerBook3,4");
            _modelNameDict.setObjectForKey("PowerBook G4 Titanium (Nov 2002)", "PowerBook3,5");
            _modelNameDict.setObjectForKey("iBook (May/Oct 2001)", "PowerBook4,1");
            _modelNameDict.setObjectForKey("iBook (Jan 2002)", "PowerBook4,2");
            _modelNameDict.setObjectForKey("iBook (May/Nov 2002/Apr 2003)", "PowerBook4,3");
            _modelNameDict.setObjectForKey("iBook", "PowerBook4,4");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Jan 2003)", "PowerBook5,1");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Sep 2003)", "PowerBook5,2");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Sep 2003)", "PowerBook5,3");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Apr 2004)", "PowerBook5,4");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Apr 2004)", "PowerBook5,5");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Jan 2005)", "PowerBook5,6");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Jan 2005)", "PowerBook5,7");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Oct 2005)", "PowerBook5,8");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Oct 2005)", "PowerBook5,9");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Jan 2003)", "PowerBook6,1");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Sep 2003)", "PowerBook6,2");
            _modelNameDict.setObjectForKey("iBook G4 (Dec 2003)", "PowerBook6,3");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Apr 2004)", "PowerBook6,4");
            _modelNameDict.setObjectForKey("iBook G4 (Apr 2004)", "PowerBook6,5");
            _modelNameDict.setObjectForKey("iBook G4 Aluminum 12\"/14\" (July 2005)", "PowerBook6,7");
            _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Jan 2005)", "PowerBook6,8");
            _modelNameDict.setObjectForKey("Power Mac G3 (blue)", "PowerMac1,1");
            _modelNameDict.setObjectForKey("PowerMac G4 (PCI)", "PowerMac1,2");
            _modelNameDict.setObjectForKey("iMac DV", "PowerMac2,1");
            _modelNameDict.setObjectForKey("iMac DV (2000)", "PowerMac2,2");
            _modelNameDict.setObjectForKey("PowerMac G4 (AGP)", "PowerMac3,1");
            _modelNameDict.setObjectForKey("PowerMac G4 (AGP/D)", "PowerMac3,2");
            _modelNameDict.setObjectForKey("PowerMac G4 (MP)", "PowerMac3,3");
            _modelNameDict.setObjectForKey("PowerMac G4 (Jan 2001)", "PowerMac3,4");
            _modelNameDict.setObjectForKey("PowerMac G4 (Jul 2001)", "PowerMac3,5");
            _modelNameDict.setObjectForKey("PowerMac G4 (Aug 2002/Jan/Jun 2003)", "PowerMac3,6");
            _modelNameDict.setObjectForKey("iMac DV (Feb/Jul 2001)", "PowerMac4,1");
            _modelNameDict.setObjectForKey("iMac 15\" (Jan 2002/Feb/Sep 2003)", "PowerMac4,2");
            _modelNameDict.setObjectForKey("eMac (2003)", "PowerMac4,4");
            _modelNameDict.setObjectForKey("iMac 17\" (Jul 2002)", "PowerMac4,5");
            _modelNameDict.setObjectForKey("PowerMac G4 Cube", "PowerMac5,1");
            _modelNameDict.setObjectForKey("PowerMac G4 Cube", "PowerMac5,2");
            _modelNameDict.setObjectForKey("iMac 15\"/17\" (Feb 2003/Sep 2003)", "PowerMac6,1");
            _modelNameDict.setObjectForKey("iMac 15\"/17\"/20\" (Nov 2003)", "PowerMac6,3");
            _modelNameDict.setObjectForKey("eMac (2004/May 2005)", "PowerMac6,4");
            _modelNameDict.setObjectForKey("iBook (Oct 2004)", "PowerMac6,5");
            _modelNameDict.setObjectForKey("PowerMac G5 (Aug 2003/Nov 2003/Apr 2005)", "PowerMac7,2");
            _modelNameDict.setObjectForKey("PowerMac G5 Liquid Cool (Jun 2004/Apr 2005)", "PowerMac7,3");
            _modelNameDict.setObjectForKey("iMac G5 (Sep 2004)", "PowerMac8,1");
            _modelNameDict.setObjectForKey("iMac G5 (May 2005)", "PowerMac8,2");
            _modelNameDict.setObjectForKey("PowerMac G5 Single CPU (Oct 2004)", "PowerMac9,1");
            _modelNameDict.setObjectForKey("Mac mini (Jan 2005)", "PowerMac10,1");
            _modelNameDict.setObjectForKey("Mac mini (Sep 2005)", "PowerMac10,2");
            _modelNameDict.setObjectForKey("PowerMac Dual-Core G5 (Oct 2005)", "PowerMac11,2");
            // Keys match only as exact strings, so a suffixed form such as this one is a separate
            // entry from the plain identifier. A caller must pass the full string, suffix
            // included, to get this name.
            _modelNameDict.setObjectForKey("PowerMac Quad-Core G5", "PowerMac11,2,Quad");
            _modelNameDict.setObjectForKey("iMac G5 iSight (Oct 2005)", "PowerMac12,1");
            _modelNameDict.setObjectForKey("iMac Intel (Jan 2006)", "iMac4,1");
            _modelNameDict.setObjectForKey("iMac Intel (Edu)", "iMac4,2");
            _modelNameDict.setObjectForKey("iMac Intel (Sep 2006)", "iMac5,1");
            _modelNameDict.setObjectForKey("iMac Intel 17\" CD (Sep 2006)", "iMac5,2");
            _modelNameDict.setObjectForKey("iMac Intel 24\" (Sep 2006)", "iMac6,1");
            _modelNameDict.setObjectForKey("iMac Intel 20\"/24\" (Aug 2007)", "iMac7,1");
            // Entries ending in #1 or #2 are likewise keys distinct from the unsuffixed iMac7,1
            // above, and each has its own name.
            _modelNameDict.setObjectForKey("iMac Intel 20\" (Aug 2007)", "iMac7,1#1");
            _modelNameDict.setObjectForKey("iMac Intel 24\" (Aug 2007)", "iMac7,1#2");
            _modelNameDict.setObjectForKey("XServe", "RackMac1,1");
            _modelNameDict.setObjectForKey("XServe (Apr 2003)", "RackMac1,2");
            _modelNameDict.setObjectForKey("XServe G5 (Jan 2004, Jan 2005)", "RackMac3,1");
            _modelNameDict.setObjectForKey("XServe Intel (Nov 06)", "Xserve1,1");
            _modelNameDict.setObjectForKey("XServe Intel (Jan 08)", "Xserve2,1");
            _modelNameDict.setObjectForKey("Mac mini (Feb 2006)", "Macmini1,1");
            _modelNameDict.setObjectForKey("Mac mini (Aug 2007)", "Macmini2,1");
            _modelNameDict.setObjectForKey("MacBook Pro 15\" (Jan 2006)", "MacBookPro1,1");
            _modelNameDict.setObjectForKey("MacBook Pro 17\" (Apr 2006)", "MacBookPro1,2");
            _modelNameDict.setObjectForKey("MacBook Pro 17\" (Oct 2006)", "MacBookPro2,1");
            _modelNameDict.setObjectForKey("MacBook Pro 15\" (Oct 2006)", "MacBookPro2,2");
            _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Jun 2007, Nov 2007)", "MacBookPro3,1");
            _modelNameDict.setObjectForKey("MacBook Pro 15\" (Jun 2007, Nov 2007)", "MacBookPro3,1#1");
            _modelNameDict.setObjectForKey("MacBook Pro 17\" (Jun 2007, Nov 2007)", "MacBookPro3,1#2");
            _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Feb 2008)", "MacBookPro4,1");
            _modelNameDict.setObjectForKey("MacBook Pro 15\" (Feb 2008)", "MacBookPro4,1#1");
            _modelNameDict.setObjectForKey("MacBook Pro 17\" (Feb 2008)", "MacBookPro4,1#2");
            _modelNameDict.setObjectForKey("Mac Pro (Aug 2006)", "MacPro1,1");
            _modelNameDict.setObjectForKey("Mac Pro", "MacPro1,1,Quad");
            _modelNameDict.setObjectForKey("Mac Pro (Apr 2007)", "MacPro2,1");
            _modelNameDict.setObjectForKey("Mac Pro (Jan 2008)", "MacPro3,1");
            _modelNameDict.setObjectForKey("MacBook (May 2006)", "MacBook1,1");
            _modelNameDict.setObjectForKey("MacBook (Nov 2006)", "MacBook1,2");
            _modelNameDict.setObjectForKey("MacBook (Nov 2006, May 2007)", "MacBook2,1");
            _modelNameDict.setObjectForKey("MacBook (Nov 2007)", "MacBook3,1");
            _modelNameDict.setObjectForKey("MacBook (Feb 2008)", "MacBook4,1");
            // Both spellings, with and without the space, are listed because the lookup does no
            // normalization of spaces or case.
            _modelNameDict.setObjectForKey("MacBook Air", "MacBook Air1,1");
            _modelNameDict.setObjectForKey("MacBook Air", "MacBookAir1,1");
            _modelNameDict.setObjectForKey("iMac", "iMac,1");
            _modelNameDict.setObjectForKey("iMac", "iMac");
            // Purely numeric identifiers are still String keys, so they match only a String input
            // with the same characters.
            _modelNameDict.setObjectForKey("PowerBook G3 Series (TFT)", "312");
            _modelNameDict.setObjectForKey("PowerBook G3 Series (FSTN)", "314");
            _modelNameDict.setObjectForKey("PowerMac G3", "510");
        }

        // The result starts as the input, so a null identifier is returned as null without
        // touching the table.
        String s = anModelId;
        // Null is ruled out before the lookup, so objectForKey is never called with a null key.
        if (s != null) {
            // This is an exact-match lookup; for example, "PowerMac10,1" yields "Mac mini (Jan
            // 2005)".
            s = (String) _modelNameDict.objectForKey(anModelId);
            // A missing key falls back to the raw identifier. For example, an unlisted
            // "MacBookPro5,1" is returned unchanged, so the result is null only when the input was
            // null.
            if (s == null)
                s = anModelId;
        }
        // The result alone does not show whether a name was found, because an unknown identifier
        // comes back in the same form as a mapped name.
        return s;
    }

}
