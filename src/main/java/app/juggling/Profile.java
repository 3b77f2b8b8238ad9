package app.juggling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores user-specific settings
 */
public class Profile
{
    public String name;
    public String location;
    public String nickname;

    public Profile(String name, String location, String nickname)
    {
        this.name = name;
        this.location = location;
        this.nickname = nickname;
    }
    
    public Profile()
    {
        this.name = "?";
        this.location = "?";
        this.nickname = "?";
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

            dos.writeUTF(name);
            dos.writeUTF(location);
            dos.writeUTF(nickname);
            rc = baos.toByteArray();
            baos.close();
            baos = null;
            dos.close();
            dos = null;
        }
        catch (Exception e)
        {
        }
        return rc;
    }

    public void load(byte[] in) throws Exception
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        bais = new ByteArrayInputStream(in);
        dis = new DataInputStream(bais);

        name = dis.readUTF();
        location = dis.readUTF();
        nickname = dis.readUTF();

        bais.close();
        bais = null;
        dis.close();
        dis = null;
    }

    public static Profile parse(byte[] arg) throws Exception
    {
        Profile rc = new Profile();
        rc.load(arg);
        return rc;
    }
}
