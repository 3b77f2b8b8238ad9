/*
 * Wraps two record stores: "patterns" holds serialized Pattern records and "personal" holds a
 * single serialized Profile. The constructor opens both and seeds a demo pattern on first run. Any
 * failure there marks the store unavailable; after that, every method except loadPatterns and
 * close throws, loadPatterns returns an empty array, and close does nothing. Records are found by
 * plain enumeration or through a PatternFilter matching the pattern name. Each deletion loop walks
 * a non-updating enumeration taken before the deletions start.
 */
package app.juggling;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class PatternStore
{
    private RecordStore patternStore;
    private RecordStore personalStore;
    private boolean available = true;

    public PatternStore()
    {
        boolean installDemoPatterns = false;

        try
        {
            try
            {
                // Check that the store exists
                patternStore = RecordStore.openRecordStore("patterns", false);
                patternStore.closeRecordStore();
                patternStore = null;
            }
            catch (Exception e)
            {
                // The Pattern(s) store doesnt exist
                installDemoPatterns = true;
            }

            // Now create / open the stores
            personalStore = RecordStore.openRecordStore("personal", true);
            patternStore = RecordStore.openRecordStore("patterns", true);

            if (installDemoPatterns)
            {
                Pattern tmp = new Pattern();
                tmp.ballCount = 5;
                tmp.siteswap = "55555555999990000 ";
                tmp.patternName = "5BallFlash";
                // savePattern checks available, which is still true here, and writes the new
                // record id into tmp.
                this.savePattern(tmp);
            }
        }
        catch (Exception e)
        {
            // Once false, this flag stays false for the object's life, since nothing in the class
            // resets it.
            available = false;
            // close() skips unavailable stores: release what was opened
            try
            {
                personalStore.closeRecordStore();
                patternStore.closeRecordStore();
            }
            catch (Exception closing)
            {
            }
        }
    }

    public void close()
    {
        try
        {
            // Commit any open stores
            if (available)
            {
                patternStore.closeRecordStore();
                patternStore = null;
                personalStore.closeRecordStore();
                personalStore = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void ensureDefaultProfile() throws Exception
    {
        if (!available)
            throw new Exception("Storage unavailable");

        // Create the default profile, where specific settings are
        // stored for the user, if none exists yet
        RecordEnumeration re = null;
        // Only an empty personal store gets a profile, and its fields are the "?" placeholders
        // from Profile's default constructor.
        re = personalStore.enumerateRecords(null, null, false);
        if (re.numRecords() == 0)
        {
            // Create a new record containing 'this' data structure
            Profile tmp = new Profile();
            this.saveProfile(tmp);
        }

    }

    public void saveProfile(Profile dp) throws Exception
    {
        if (!available)
            throw new Exception("Storage unavailable");

        byte[] data = dp.toBytes();
        RecordEnumeration re = null;

        re = personalStore.enumerateRecords(null, null, false);
        // All existing profile records are deleted before the new one is added, so the store holds
        // exactly one profile after a successful save.
        int num = re.numRecords();
        if (num >= 1)
        {
            // There should only ever be one of these
            for (int i = 0; i < num; i++)
            {
                int id = re.nextRecordId();
                personalStore.deleteRecord(id);
            }
        }

        personalStore.addRecord(data, 0, data.length);
    }

    public Profile loadProfile() throws Exception
    {
        Profile dp = null;

        if (!available)
            throw new Exception("Storage unavailable");

        RecordEnumeration re = null;
        re = personalStore.enumerateRecords(null, null, false);

        // Returns null when no profile has been saved; ensureDefaultProfile prevents that case.
        if (re.numRecords() > 0)
        {
            // should only ever be one
            dp = Profile.parse(re.nextRecord());
        }

        return dp;
    }

    public void clearPatterns() throws Exception
    {
        if (!available)
            throw new Exception("Storage unavailable");

        RecordEnumeration re = null;
        int num;

        re = patternStore.enumerateRecords(null, null, false);

        num = re.numRecords();
        for (int i = 0; i < num; i++)
        {
            int id = re.nextRecordId();
            patternStore.deleteRecord(id);
        }
    }

    public void deletePattern(String name) throws Exception
    {
        if (!available)
            throw new Exception("Storage unavailable");

        RecordEnumeration tmpRe = null;
        RecordFilter tmpFilter = null;
        tmpFilter = new PatternFilter(name, Pattern.FILTER_NAME);
        tmpRe = patternStore.enumerateRecords(tmpFilter, null, false);

        // Only the first record whose name matches is deleted; other records with the same name
        // remain.
        if (tmpRe.numRecords() > 0)
        {
            // delete it
            int id = tmpRe.nextRecordId();
            patternStore.deleteRecord(id);
        }
        else
        {
            throw new Exception("Record not found with name (" + name + ")");
        }
    }

    public Pattern[] loadPatterns() throws Exception
    {
        Pattern[] rc = new Pattern[0];

        // Unlike the other methods, an unavailable store gives an empty array rather than an
        // exception.
        if (!available)
            return rc;

        RecordEnumeration re = null;
        int num = 0;

        re = patternStore.enumerateRecords(null, null, false);

        num = re.numRecords();
        rc = new Pattern[num];

        for (int i = 0; i < num; i++)
        {
            // A record that fails to decode makes parse throw and aborts the whole load.
            byte[] rawData = re.nextRecord();
            Pattern tmp = Pattern.parse(rawData);
            rc[i] = tmp;
        }

        return rc;
    }

    public Pattern findPattern(String name) throws Exception
    {
        if (!available)
            throw new Exception("Storage unavailable");

        Pattern rc = null;

        RecordEnumeration tmpRe = null;
        RecordFilter tmpFilter = null;
        tmpFilter = new PatternFilter(name, Pattern.FILTER_NAME);
        tmpRe = patternStore.enumerateRecords(tmpFilter, null, false);

        if (tmpRe.numRecords() > 0)
        {
            // return it
            rc = Pattern.parse(tmpRe.nextRecord());
        }
        else
        {
            throw new Exception("Record not found with name (" + name + ")");
        }

        return rc;
    }

    public void savePattern(Pattern pattern) throws Exception
    {
        if (!available)
            throw new Exception("Storage unavailable");

        // Only new patterns can be stored; the assigned record id is kept
        if (pattern.recordId == Pattern.UNASSIGNED)
        {
            byte[] data = pattern.toBytes();
            int id = 0;
            id = patternStore.addRecord(data, 0, data.length);

            pattern.recordId = id;
        }
        else
        {
            throw new Exception("Editing of pattterns not supported");
        }
    }
}
