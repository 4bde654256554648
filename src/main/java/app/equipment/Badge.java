/*
 * Badge item carrying grade, owner level, count, an optional expiry time and flags, read from a
 * PacketBuffer after the Item part; copyFrom duplicates the badge fields after Item's.
 */
package app.equipment;

import app.BaseStep;
import app.util.AppletUtil;
import app.util.PacketBuffer;

public final class Badge extends Item
{
	public int grade;
	public int ownerLevel;
	public int count;

    public Badge()
    {
    	super();
    	grade = -1;
        quality = 6;
        kind = 6;
    }

    @Override
    public final void copyFrom(BaseStep base)
    {
    	super.copyFrom(base);
        Badge b = (Badge)base;
        grade = b.grade;
        ownerLevel = b.ownerLevel;
        count = b.count;
    }

    @Override
    public final void readFrom(PacketBuffer in)
    {
    	super.readFrom(in);

        grade = in.readShort();
        ownerLevel = in.readByte();
        count = in.readInt();

        int tmp = in.readInt();

        // A zero or negative timestamp leaves expiresAt untouched.
        if(tmp > 0)
        	expiresAt = AppletUtil.toDate(tmp).getTime();

        flags = in.readInt();
    }

}
