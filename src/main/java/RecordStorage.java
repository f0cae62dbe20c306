/*
 * Key/value settings are kept in memory in two parallel Vectors with lowercased keys, and saved to
 * one record store as alternating key and value records. loadAll feeds the store back through
 * putBytes, and saveAll rebuilds the store from scratch. The get and put methods touch only the
 * in-memory copy, so changes persist only after saveAll. Integers take five bytes: four big-endian
 * value bytes plus a nibble checksum.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordStorage
{
	public static String STORE_NAME = "HugoCannonCruise";
	
	public static Vector keys = new Vector();
	public static Vector values = new Vector();
	
	private static boolean storeExists()
	{
		String[] store_names = RecordStore.listRecordStores();
		if (store_names == null)
			return false;
		for (int i=0; i<store_names.length; i++)
			if ((STORE_NAME).equals(store_names[i]))
				return true;
		return false;
	}
	
	public static boolean loadAll()
	{
		if (!storeExists())
			return false;
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			int size = store.getNumRecords();
			// Pairs are read by position, with ids 2i+1 and 2i+2 holding pair i, so an odd
			// trailing record is ignored.
			for (int i=0; i<(size>>1); i++)
			{
				// records alternate key and value, record ids start at 1
				String key = new String(store.getRecord(((i<<1)+0)+1));
				byte[] data = store.getRecord(((i<<1)+1)+1);
				putBytes(key, data);
			}
			store.closeRecordStore();
			return true;
		}
		catch (Exception ex)
		{
		}
		// Any exception lands here, and pairs loaded before it remain in memory.
		return false;
	}
	
	public static void saveAll()
	{
		try
		{
			// Deleting first makes the new store number records from 1 again, which the id
			// arithmetic in loadAll relies on. A missing store only throws, and that is ignored.
			RecordStore.deleteRecordStore(STORE_NAME);
		}
		catch (Exception e)
		{
			// none yet
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			for (int i=0; i<keys.size(); i++)
			{
				byte[] key = ((String)keys.elementAt(i)).getBytes();
				byte[] value = (byte[])values.elementAt(i);
				store.addRecord(key, 0, key.length);
				store.addRecord(value, 0, value.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static byte[] getRecord(String key)
	{
		// Keys are lowercased as in putBytes, so lookups ignore case; returns null when the key is
		// absent.
		key = key.toLowerCase();
		for (int i=0; i<keys.size(); i++)
			if (((String)keys.elementAt(i)).equals(key))
				return (byte[])values.elementAt(i);
		return null;
	}

	public static String getString(String name)
	{
		byte[] record = getRecord(name);
		if (record != null)
		{
			return new String(record);
		}
		return null;
	}

	public static int getInt(String name)
	{
		byte[] record = getRecord(name);
		if (record != null)
		{
			// Bytes are widened to 0..255. The nibble checksum ranges over 66..126, so it fits one
			// non-negative byte; value 1 gives 15+64+32+14 = 125. A missing key and a failed check
			// both return 0, and a record must hold at least five bytes.
			int b1 = (record[0]<0) ? record[0] + 0x100 : record[0];
			int b2 = (record[1]<0) ? record[1] + 0x100 : record[1];
			int b3 = (record[2]<0) ? record[2] + 0x100 : record[2];
			int b4 = (record[3]<0) ? record[3] + 0x100 : record[3];
			int checksum = (0xF-(b1&0xF)) + (0x40-(b2&0xF)) + (0x20-(b3&0xF)) + (0xF-(b4&0xF));
			int crc = (record[4]<0) ? record[4] + 0x100 : record[4];
			if (checksum != crc)
			{
				System.out.println("CRC-fail in variable '"+name+"'");
				return 0;
			}	
			return (b1<<24)+(b2<<16)+(b3<<8)+(b4<<0);
		}
		return 0;
	}

	public static void putString(String name, String value)
	{
		putBytes(name, value.getBytes());
	}

	public static void putInt(String name, int value)
	{
		int b1 = (value>>24)&0xff;
		int b2 = (value>>16)&0xff;
		int b3 = (value>>8)&0xff;
		int b4 = (value>>0)&0xff;
		int checksum = (0xF-(b1&0xF)) + (0x40-(b2&0xF)) + (0x20-(b3&0xF)) + (0xF-(b4&0xF));
		byte[] memory = new byte[]{(byte)b1, (byte)b2, (byte)b3, (byte)b4, (byte)(checksum&0xFF)};
		putBytes(name, memory);
	}

	public static void putBytes(String key, byte[] value)
	{
		// An existing key has its value replaced in place; otherwise the pair is appended, keeping
		// both Vectors the same length and in step.
		key = key.toLowerCase();
		for (int i=0; i<keys.size(); i++)
			if (((String)keys.elementAt(i)).equals(key))
			{
				values.setElementAt(value, i);
				return;
			}
		keys.addElement(key);
		values.addElement(value);
	}
}
