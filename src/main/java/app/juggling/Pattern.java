/*
 * Holds one stored juggling pattern and converts it to and from the byte record kept in the record
 * store. toBytes and load use the same field order: globalId, ballCount, siteswap, patternName.
 * recordId is not part of the bytes; the store sets it when a pattern is added.
 */
package app.juggling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Pattern
{
    public static final short FILTER_GLOBAL_ID = 1;
    public static final short FILTER_ALWAYS = 2;
    public static final short FILTER_SITESWAP = 3;
    public static final short FILTER_NAME = 4;
    /**
     * Sentinel -1 marks ids and ball counts not yet set. The store only adds patterns whose
     * recordId still equals it.
     */
    public static final short UNASSIGNED = -1;
    
    public int recordId = UNASSIGNED;
    public int globalId = UNASSIGNED;
    public int ballCount = UNASSIGNED;
    public String siteswap = "";
    public String patternName = "";

    public Pattern()
    {
    }

    public byte[] toBytes()
    {
        byte[] rc = null;

        try
        {
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeInt(globalId);
            dos.writeInt(ballCount);
            dos.writeUTF(siteswap);
            dos.writeUTF(patternName);
            rc = baos.toByteArray();
            baos.close();
            baos = null;
            dos.close();
            dos = null;
        }
        catch (Exception e)
        {
        }
        // Returns null if writing fails, for example when a string field is null.
        return rc;
    }

    public void load(byte[] in) throws Exception
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        bais = new ByteArrayInputStream(in);
        dis = new DataInputStream(bais);

        globalId = dis.readInt();
        ballCount = dis.readInt();
        siteswap = dis.readUTF();
        patternName = dis.readUTF();

        bais.close();
        bais = null;
        dis.close();
        dis = null;
    }

    public static Pattern parse(byte[] arg) throws Exception
    {
        Pattern rc = new Pattern();
        rc.load(arg);
        return rc;
    }

}
