/*
 * Loads resource bytes either from standalone .res files, which it caches by id, or from numbered
 * .pak archives, of which it keeps only one in memory at a time. An id packs the pak number in its
 * high 16 bits and the entry index in its low 16 bits; findHashIndex maps a name hash to such an
 * id within the loaded pak.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceLoader
{
   private static DataInputStream pakStream;
   private static int currentPak = -1;
   private static int[] hashes;
   private static byte[][] pakEntries;
   private static Hashtable cache;

   public static byte[] getResource(int id)
   {
      // Id -1 yields null before the cache is touched.
      if (id == -1) {
         return null;
      }
      if (cache == null) {
         cache = new Hashtable();
      }
      byte[] cached = (byte[]) cache.get(new Integer(id));
      if (cached != null) {
         return cached;
      }
      // low 16 bits select the entry, high 16 bits the pak (0 means a standalone .res file)
      int entry = id & 0xffff;
      int pak = id >> 16 & 0xffff;
      byte[] data = null;
      try {
         if (pak == 0) {
            // Id 12 reads 12.res without its first 4 bytes; id 0x30007 would instead be entry 7 of
            // 3.pak.
            data = readResource(entry + ".res", true);
            cache.put(new Integer(id), data);
            return data;
         }
         // Switching paks discards the previous pak's entries, so alternating between paks reloads
         // each archive; pak entries bypass the cache.
         if (currentPak != pak) {
            loadPak(pak);
         }
         return pakEntries[entry];
      } catch (Exception e) {
         // An entry index past the pak's table, or a pak that failed to load, lands here and
         // yields null.
         return data;
      }
   }

   public static byte[] getResourceByName(String filename)
   {
      int hash = filename.hashCode();
      int index = findHashIndex(hash);
      return index != -1 ? getResource(index) : null;
   }
   
   public static int findHashIndex(int hash)
   {
      // Only the loaded pak is searched; with none loaded every name misses.
      if(currentPak == -1)
      {
         return -1;
      } else
      {
         for(int i = 0; i < hashes.length; ++i)
         {
            if(hashes[i] == hash)
            {
               return currentPak << 16 | i;
            }
         }

         return -1;
      }
   }

   public static byte[] loadResource(String resName)
   {
      return readResource(resName, false);
   }
   
   private static byte[] readResource(String resName, boolean skipHeader) {
      ByteArrayOutputStream output = null;

      try {
         output = new ByteArrayOutputStream();
         InputStream input = Game.midlet.getClass().getResourceAsStream("/" + resName);

         if (skipHeader) {
            input.skip(4L);
         }

         int current = 0;

         // Copies byte by byte to end of stream; a missing resource makes the stream null and the
         // method return null.
         while((current = input.read()) != -1) {
            output.write(current);
         }

         input.close();
         return output.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

    private static void reset() {
        currentPak = -1;
        hashes = null;
        pakEntries = null;
    }

    /**
     * The .pak starts with a short entry count, then a hash, offset and size int per entry; the
     * entry data follows, read back to back in table order. currentPak is set before reading, so
     * getResource does not retry a failed read.
     */
    private static void loadPak(int index) {
        int[] offsets;
        int[] sizes;
        int count;
        int i;
        if (currentPak != -1) {
            reset();
        }
        currentPak = index;
        pakStream = new DataInputStream(Game.midlet.getClass().getResourceAsStream("/" + index + ".pak"));
        try {
            count = pakStream.readShort();
            offsets = new int[count];
            sizes = new int[count];
            hashes = new int[count];
            for (i = 0; i < count; i++) {
                hashes[i] = pakStream.readInt();
                offsets[i] = pakStream.readInt();
                sizes[i] = pakStream.readInt();
            }
            pakEntries = new byte[count][];
            for (i = 0; i < count; i++) {
                pakEntries[i] = new byte[sizes[i]];
                pakStream.readFully(pakEntries[i]);
            }
            pakStream.close();
        } catch (Exception ignored) {
        }
    }
}
