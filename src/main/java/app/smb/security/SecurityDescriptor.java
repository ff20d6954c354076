/*
 * Parses a binary SMB security descriptor into its control flags, owner SID, group SID and DACL
 * entries. Each part is found by an offset counted from the descriptor's start. decode returns the
 * distance from that start to the end of the last ACE read.
 */
package app.smb.security;

import jcifs.internal.dtyp.ACE;
import jcifs.smb.SID;

import jcifs.internal.SMBProtocolDecodingException;

import jcifs.Decodable;

import jcifs.internal.util.SMBUtil;

public class SecurityDescriptor implements Decodable {

    private ACE[] aces;
    private int control;
    private SID group;
    private SID owner;

    @Override
    public int decode(byte[] buffer, int bufferIndex, int len) throws SMBProtocolDecodingException {
        control = SMBUtil.readInt2(buffer, bufferIndex+2);
        int ownerOffset = SMBUtil.readInt4(buffer, bufferIndex+4);
        int groupOffset = SMBUtil.readInt4(buffer, bufferIndex+8);
        // SACL offset, read but not used
        SMBUtil.readInt4(buffer, bufferIndex+12);
        int daclOffset = SMBUtil.readInt4(buffer, bufferIndex+16);
        int start;
        int numAces;

        // An offset of zero means the part is absent and leaves the field untouched.
        if (ownerOffset > 0) {
            owner = new SID(buffer, bufferIndex + ownerOffset);
        }
        if (groupOffset > 0) {
            group = new SID(buffer, bufferIndex + groupOffset);
        }
        start = bufferIndex + daclOffset;
        if (daclOffset > 0) {
            SMBUtil.readInt2(buffer, start+2);
            numAces = SMBUtil.readInt4(buffer, start+4);
            start += 8;
            // Counts above 4096 are rejected before the array is allocated.
            if ( numAces > 4096 ) {
                throw new SMBProtocolDecodingException("Invalid SecurityDescriptor");
            }
            aces = new ACE[numAces];
            for (int i = 0 ; i < numAces ; i++) {
                aces[i] = new ACE();
                // Each ACE returns its own decoded length, which moves start on to the next entry.
                start += aces[i].decode(buffer, start, len - start);
            }
        } else {
            aces = null;
        }

        // For example, a DACL at offset 48 holding two 20-byte ACEs ends at 48 + 8 + 40 = 96,
        // which is returned. With no DACL, the result is 0.
        return start - bufferIndex;
    }

    @Override
    public String toString() {
    	String ret="SecurityDescriptor:\n";
        if (aces!=null) {
            for ( int i = 0; i < aces.length; i++ ) {
                ret += aces[ i ].toString() + "\n";
            }
        } else {
            ret += "NULL";
        }
        return ret;
    }

}
