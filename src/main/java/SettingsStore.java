import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static cache of Setting objects keyed by their key, mirrored into one record store. Call
 * loadRecords before any setter: each setter deletes the store and rewrites it from this cache
 * alone, so stored records that were never loaded are lost.
 */
public final class SettingsStore {
    // Constants.
    private static final int    SETTING_KEY_LANGUAGE = 0x01;
    private static final int    SETTING_KEY_3    = 0x03;
    private static final int    SETTING_KEY_4    = 0x04;
    private static final int    SETTING_KEY_5    = 0x05;
    private static final String STORAGE_NAME     = "SETTING_STORAGE";
    
    // Fields.
    private static Hashtable    settings         = new Hashtable();
    
    // Record store methods.
    /**
     * Loads the RecordStore and caches its records.
     */
    public synchronized static void loadRecords() {
        RecordStore rs               = null;
        RecordEnumeration re         = null;
        // Holds the failure until the store has been closed. An error from closing is swallowed
        // and never replaces it.
        Exception deferredException  = null;
        
        try {
            // Load settings from record store into Hash table.
            rs = RecordStore.openRecordStore(STORAGE_NAME, true);
            // Records are merged into the existing cache without clearing it. When two records
            // share a key, the one the enumeration returns later wins.
            for (re = rs.enumerateRecords(null, null, false); re.hasNextElement();) {
                int    id         = re.nextRecordId();
                byte[] b          = rs.getRecord(id);
                Setting set       = new Setting(b);
                settings.put(new Integer(set.getKey()), set);
            }
        } catch (Exception e) {
            deferredException = e;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
        
        if (deferredException != null) {
            // rethrow lets a checked record store exception leave this method without a throws
            // clause.
            throw rethrow(deferredException);
        }
    }
    
    /**
     * Gets and retrieves a Setting from the Hash table.
     * 
     * @param key
     * @return The setting for the specified key.
     */
    private synchronized static Setting getRecord(int key) {
        return (Setting)settings.get(new Integer(key));
    }
    
    /**
     * Updates and overwrites the current record store.
     * 
     * @param set
     */
    private synchronized static void putRecord(Setting set) {
        RecordStore rs               = null;
        Exception deferredException  = null;
        
        try {
            // The cache is updated before the store is touched. If writing fails, the cache still
            // holds the new value while the store may be empty or partly written.
            settings.put(new Integer(set.getKey()), set);
            
            // Rather than updating a record id in place, the store is recreated and every cached
            // setting is written again, one record per key.
            RecordStore.deleteRecordStore(STORAGE_NAME);
            
            rs = RecordStore.openRecordStore(STORAGE_NAME, true);
            
            Setting temp;
            // Loop through entire hashtable and add every setting to the record store.
            for (Enumeration e = settings.elements(); e.hasMoreElements();) {
                temp = (Setting)e.nextElement();
                byte[] b = temp.toBytes();
                rs.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
            deferredException = e;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
        
        if (deferredException != null) {
            throw rethrow(deferredException);
        }
    }
    
    // Setters and getters.
    /**
     * Gets the current language setting.
     * 
     * @return The language id.
     */
    public synchronized static String getLanguage() {
        Setting set;
        
        // With no stored language, the default language is used when it appears in the list,
        // otherwise the first listed one. An empty list gives "".
        if ((set = getRecord(SETTING_KEY_LANGUAGE)) != null) {
            return set.getText();
        } else {
            Vector    languages = LocaleOptions.getLanguages();
            String    language  = null;
            String    def_lang  = LocaleOptions.getDefaultLanguage();
            
            if (languages.size() != 0) {
                // Choose first language in list of languages.
                language = (String)languages.elementAt(0);
                
                for (int i=0; i < languages.size(); i++) {
                    if (def_lang.equals(languages.elementAt(i))) {
                        language = def_lang; // Found default language in list of languages.
                        break;
                    }
                }
            } else {
                return "";
            }
            
            return language;
        }
    }
    
    /**
     * Sets and stores the language setting.
     * 
     * @param language The language id to use.
     */
    public synchronized static void setLanguage(String language) {
        putRecord(new Setting(SETTING_KEY_LANGUAGE, false, 0, language));
    }
    
    /**
     * Gets the value3 setting.
     * 
     * @return The value of setting 3.
     */
    public synchronized static int getSettingValue3() {
        Setting set;
        
        // Reads as 0 until a value has been stored.
        if ((set = getRecord(SETTING_KEY_3)) != null) {
            return set.getValue();
        } else {
            return 0;
        }
    }
    
    /**
     * Sets and stores the value3 setting.
     * 
     * @param value3 The value setting for setting 3.
     */
    public synchronized static void setSettingValue3(int value3) {
        putRecord(new Setting(SETTING_KEY_3, false, value3, ""));
    }
    
    /**
     * Gets the value4 setting.
     * 
     * @return The value of setting 4.
     */
    public synchronized static int getSettingValue4() {
        Setting set;
        
        // Reads as 0 until a value has been stored.
        if ((set = getRecord(SETTING_KEY_4)) != null) {
            return set.getValue();
        } else {
            return 0;
        }
    }
    
    /**
     * Sets and stores the value4 setting.
     * 
     * @param value4 The value setting for setting 4.
     */
    public synchronized static void setSettingValue4(int value4) {
        putRecord(new Setting(SETTING_KEY_4, false, value4, ""));
    }
    
    /**
     * Gets the flag5 setting.
     * 
     * @return The value of setting 5.
     */
    public synchronized static boolean isSettingFlag5() {
        Setting set;
        
        // Reads true until setting 5 is stored. The setter always stores false, so after any call
        // this returns false.
        if ((set = getRecord(SETTING_KEY_5)) != null) {
            return set.getFlag();
        } else {
            return true;
        }
    }
    
    /**
     * Stores setting 5 with its flag cleared.
     * 
     * @param flag5 Not used.
     */
    public synchronized static void setSettingFlag5(boolean flag5) {
        putRecord(new Setting(SETTING_KEY_5, false, 0, ""));
    }
    
    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast throws the original exception unchanged. The return type only lets
        // callers write "throw rethrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
