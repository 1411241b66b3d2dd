/*
 * Loads an image by path, choosing between the plain resource file and a packed image archive
 * according to an application property. load strips the directory to test the file name against
 * the unpacked prefixes. Otherwise the cached platform mode decides whether loadVariant is tried
 * first. loadRaw is the fallback whenever the packed lookup gives null. loadVariant builds the
 * archive path from the directory and base name in one of three patterns and asks
 * ResourcePngReader for the entry. The mode is static, so all callers share it.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Hashtable {
   private static final String platformProperty = new String(new byte[]{80, 75, 71, 77, 79, 68, 69});
   private static final String imagePrefix = new String(new byte[]{105, 109, 103});
   private static final String imageSuffix = new String(new byte[]{46, 112, 107, 103});
   /**
    * Zero means not yet detected; 1 loads plain files only, and 2 to 4 each pick an archive naming
    * pattern in loadVariant.
    */
   private static byte platformMode = 0;

   public static Image load(String path) {
      // The mode is detected once. An unrecognised value loads the plain files, as no value does.
      if (platformMode == 0) {
         String mode;
         if ((mode = GameMIDlet.instance.getAppProperty(platformProperty)) == null) {
            platformMode = 1;
         } else {
            // Only the first character of the property value is examined.
            switch(mode.charAt(0)) {
            case 'A':
               platformMode = 3;
               break;
            case 'F':
               platformMode = 2;
               break;
            case 'H':
               platformMode = 4;
               break;
            default:
               platformMode = 1;
               break;
            }
         }
      }

      Image image = null;
      String fileName = path;
      int slash;
      // 47 is '/'; for "/menu/bg.png" fileName becomes "bg.png", while the full path is still used
      // for loading.
      if ((slash = path.lastIndexOf(47)) >= 0) {
         fileName = fileName.substring(slash + 1);
      }

      // files with these prefixes are never packed
      String[] unpackedPrefixes = new String[]{"qqlogo", "dontpackagethisfile"};
      boolean unpacked = false;

      for(int i = 0; i < unpackedPrefixes.length; ++i) {
         if (fileName.startsWith(unpackedPrefixes[i])) {
            unpacked = true;
            break;
         }
      }

      if (unpacked) {
         image = loadRaw(path);
      } else {
         switch(platformMode) {
         case 1:
            image = loadRaw(path);
            break;
         case 2:
            if ((image = loadVariant(path, (byte)2)) == null) {
               image = loadRaw(path);
            }
            break;
         case 3:
            if ((image = loadVariant(path, (byte)3)) == null) {
               image = loadRaw(path);
            }
            break;
         case 4:
            if ((image = loadVariant(path, (byte)4)) == null) {
               image = loadRaw(path);
            }
            break;
         default:
            break;
         }
      }

      return image;
   }

   private static Image loadRaw(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return image;
   }

   private static Image loadVariant(String path, byte mode) {
      String baseName;
      String dir;
      int slash = path.lastIndexOf(47);
      // 46 is '.', searched from the last slash so that dots in directory names are ignored; the
      // file name must have an extension, because without one indexOf gives -1 and substring
      // throws.
      int dot = path.indexOf(46, slash);
      if (slash >= 0) {
         baseName = path.substring(slash + 1, dot);
         dir = path.substring(0, slash + 1);
      } else {
         baseName = path.substring(0, dot);
         dir = "";
      }

      String packPath;
      // Mode 2 uses one archive named after the image beside it, mode 3 one shared archive per
      // directory, and mode 4 one archive per directory and first letter of the base name; for
      // "/menu/bg.png" in mode 4 the path is "/menu/" + imagePrefix + 'b' + imageSuffix.
      switch(mode) {
      case 2:
         packPath = (new StringBuffer()).append(dir).append(baseName).append(imageSuffix).toString();
         break;
      case 3:
         packPath = (new StringBuffer()).append(dir).append(imagePrefix).append(imageSuffix).toString();
         break;
      case 4:
         packPath = (new StringBuffer()).append(dir).append(imagePrefix).append(baseName.charAt(0)).append(imageSuffix).toString();
         break;
      default:
         return null;
      }

      // The entry is looked up by base name without extension; returning null makes load fall back
      // to the plain file.
      if (ResourcePngReader.resourceExists(packPath)) {
         ResourcePngReader reader = new ResourcePngReader(packPath);
         return reader.loadImage(baseName);
      } else {
         return null;
      }
   }
}
