/*
 * Holds the user's first name, last name and email and converts them to and from the single record
 * kept in the personal store. toBytes writes the three strings with writeUTF in that order, and
 * load reads them back in the same order, so the two must change together.
 */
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
    public String firstName;
    public String lastName;
    public String email;

    public Profile(String firstName, String lastName, String email)
    {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
    
    public Profile()
    {
        // Placeholder values keep every field non-null so toBytes can write them.
        this.firstName = "?";
        this.lastName = "?";
        this.email = "?";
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

            dos.writeUTF(firstName);
            dos.writeUTF(lastName);
            dos.writeUTF(email);
            rc = baos.toByteArray();
            baos.close();
            baos = null;
            dos.close();
            dos = null;
        }
        catch (Exception e)
        {
        }
        // Returns null if writing fails, for example when a field has been set to null.
        return rc;
    }

    public void load(byte[] in) throws Exception
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        bais = new ByteArrayInputStream(in);
        dis = new DataInputStream(bais);

        firstName = dis.readUTF();
        lastName = dis.readUTF();
        email = dis.readUTF();

        bais.close();
        bais = null;
        dis.close();
        dis = null;
    }

    public static Profile parse(byte[] arg) throws Exception
    {
        // Starts from the placeholder profile, then overwrites all three fields from the bytes.
        Profile rc = new Profile();
        rc.load(arg);
        return rc;
    }
}
