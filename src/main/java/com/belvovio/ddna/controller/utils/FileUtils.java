package com.belvovio.ddna.controller.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.core.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility methods to deal with files.
 */
public class FileUtils {

  public static final String LOG_TAG = FileUtils.class.getSimpleName();

  /**
   * Possible error values that can be returned when parsing a file.
   */
  public enum FILE_ACCESS_ERROR {
    INTERNAL_ERROR, // A generic error has occurred.
    FILE_NOT_FOUND, // The file was not found, or we have no permissions to access it.
    XML_FORMAT_ERROR, // Something is wrong with the format of the XML file.
    XML_PARSING_ERROR, // An error has occurred while parsing the XML file.
    IO_ERROR, // An error has occurred while accessing the disk.
    DOWNLOADING_ERROR // An error has occurred during the downloading of a document.
  }

  /**
   * Returns true if a File object is not null and exists.
   */
  public static boolean checkFileExists( File f ) {
    boolean fileExists = false;
    if ( f != null ) {
      fileExists = f.exists();
    }
    return fileExists;
  }

  /**
   * Get the directory where to store downloaded files, creating it if needed.
   *
   * @param context
   * @return
   */
  public static File getStorageDir(Context context) {
    File storageDir = com.belvovio.bit4utils.io.FileUtils.createFilesDir(context.getFilesDir(), ConfigurationManager.getDocumentFolderName(context));
    // mkdirs also returns false when the directory already exists, so this error is logged on
    // every call after the first.
    if (!storageDir.mkdirs())
      Logger.error(LOG_TAG, "Directory not created");

    return storageDir;
  }

  /**
   * Accessory method that allows the composition of the file path from
   * fileName parent storage dir.
   */
  public static File getFilePathFromStorage(final String fileName, Context context) {
    File dir = getStorageDir(context);
    return new File(dir, fileName);
  }

  /**
   * Check if a timestamp file is detached basing on file extension.
   *
   * @param fileName
   * @return
   */
  public static boolean isTimestampFileDetached(String fileName) {
    String extension = FileUtils.getFileExtension(fileName);
    if (!extension.isEmpty()) {
      // The extension includes its dot, so it is stripped and upper-cased before the lookup:
      // "a.tsd" is looked up as "TSD".
      String extensionWithoutDot = extension.substring(1);
      return Constants.TIMESTAMPS_DETACHED.contains(extensionWithoutDot.toUpperCase());
    }
    return false;
  }

  /**
   * Get the whole timestamps folder
   * @param context
   * @return
   */
  public static File getTimestampsStorageFolder(Context context) {
    // To build a path independent from the operating system:
    Uri storageDir = Uri.withAppendedPath(Uri.parse(getStorageDir(context).getPath()), "Timestamps");
    File file = new File(storageDir.toString());
    // As with getStorageDir, false here usually means the folder already exists.
    if (!file.mkdirs())
      Logger.debug(LOG_TAG, "Directory " + storageDir.toString() + " not created");
    return file;
  }

  /**
   * Retrieve the file count from a Folder.
   * @param dir
   * @return
   */
  public static int getFileCountFromFolder(File dir) {
    int fileCount = 0;
    // listFiles returns null for a non-directory or on an I/O error, which counts as 0. Only
    // regular files are counted, not directories.
    File[] listFiles = dir.listFiles();
    if (listFiles != null) {
      for (File file : listFiles) {
        if (file.isDirectory()) {
          fileCount += getFileCountFromFolder(file);
        } else {
          fileCount++;
        }
      }
    }
    return fileCount;
  }

  /**
   * This method allow clearing of system cache folder.
   *
   * @param context
   * @return
   */
  public static boolean clearMwCache(Context context) {
    String cachefolder = context.getCacheDir().getAbsolutePath() + "/" + "umcache";
    final File packageTarget = new File(cachefolder);

    // A missing cache folder reports false without touching anything.
    if (!packageTarget.exists()) {
      return false;
    } else {
      return removeDirectory(packageTarget);
    }
  }

  /**
   * Remove the entire directory with subdirs
   *
   * @param file
   * @return
   */
  public static boolean removeDirectory(File file) {
    // Children are deleted first because File.delete fails on a non-empty directory. Only the
    // top-level delete decides the return value.
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null && files.length > 0)
        for (File subFile : files)
          removeDirectory(subFile);
      return file.delete();
    } else {
      return file.delete();
    }
  }

  /**
   * This method allow copying of assets files.
   *
   * @param context
   * @param filename
   * @param folderPath
   * @return
   */
  public static String copyResource(Context context, String filename, String folderPath) {
    File targetDirectory = new File(folderPath);
    if (!targetDirectory.exists())
      targetDirectory.mkdirs();

    try {
      File outFile = new File(targetDirectory.getAbsolutePath(), filename);
      String targetPath = outFile.getAbsolutePath();
      // The returned path is absolute, or "" if any I/O step fails.
      InputStream in = context.getAssets().open(filename);
      FileOutputStream out = new FileOutputStream(outFile);
      byte[] buffer = new byte[in.available()];
      in.read(buffer);
      out.write(buffer);
      out.close();
      in.close();
      return targetPath;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  public static boolean copyFile(String inputPath, String outputPath) {
    try {
      FileInputStream fileInputStream = new FileInputStream(inputPath);
      File outputFile = new File(outputPath);
      if (!outputFile.exists()) {
        if (!outputFile.createNewFile()) {
          fileInputStream.close();
          return false;
        }
      } else
        outputFile.delete();

      FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
      byte[] buffer = new byte[4096];
      do {
        int nRead;
        nRead = fileInputStream.read(buffer);
        if (nRead == -1)
          break;
        fileOutputStream.write(buffer, 0, nRead);
      } while (true);

      try {
        fileInputStream.close();
        fileOutputStream.close();
        // A failure while closing still reports success, since the data has already been written.
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public static boolean copyFile(FileDescriptor fileDescriptor, File outputFile) {
    FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
    FileOutputStream fileOutputStream = null;
    try {
      // FileOutputStream truncates an existing file, so no delete is needed here. The finally
      // block closes both streams on every path.
      if (!outputFile.exists())
        if (!outputFile.createNewFile())
          return false;

      fileOutputStream = new FileOutputStream(outputFile);
      byte[] buffer = new byte[4096];
      do {
        int nRead;
        nRead = fileInputStream.read(buffer);
        if (nRead == -1)
          break;
        fileOutputStream.write(buffer, 0, nRead);
      } while (true);

      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        fileInputStream.close();
        if (fileOutputStream != null)
          fileOutputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Get the file size, works also with content://
   *
   * @param fileUri
   * @param context
   * @return The file size in bytes, > 0, of -1 if some error occured
   * @throws IOException
   */
  public static long getFileLength(Uri fileUri, Context context) throws IOException {
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(fileUri, null, null, null,
        null);
    long fileSize;
    try {
      if (cursor != null) {
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        // The size is read from OpenableColumns.SIZE on the first row. The stream copy is used
        // only when the resolver returns no cursor.
        cursor.moveToFirst();
        fileSize = cursor.getLong(sizeIndex);
      } else
        fileSize = getFileLength(contentResolver.openInputStream(fileUri), context);
      return fileSize;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Calcolate the file size from its input stream.
   *
   * @param inputStream
   * @param context
   * @return The file size in bytes > 0, or -1 if some error occurred
   * @throws IOException
   */
  public static long getFileLength(InputStream inputStream, Context context) throws IOException {
    FileOutputStream fileOutputStream = null;
    long size;
    try {
      // The length is found by copying the whole stream to a fixed-name file in the storage dir
      // and reading the channel size. The file is deleted only on success.
      fileOutputStream =
          new FileOutputStream(getStorageDir(context) +
              "/temp-DDNA.bin");
      // MAX_BYTES is 1024 * 1024 = 1,048,576 bytes per read.
      byte[] byteBuffer = new byte[MAX_BYTES];

      int n = 0;
      while ((n = inputStream.read(byteBuffer)) != -1) {
        fileOutputStream.write(byteBuffer, 0, n);
      }

      size = fileOutputStream.getChannel().size();

      fileOutputStream.close();
      File temporaryFile =
          new File(getStorageDir(context) +
              "/temp-DDNA.bin");
      temporaryFile.delete();
    } catch (Exception e) {
      Logger.error("ErrorBigFile", e.getMessage());
      size = -1;
    }
    return size;
  }

  /**
   * Returns the MIME type of the file specified by <code>filePath</code>.
   */
  public static String getMimeType(String filePath){
    return getMimeType(new File(filePath));
  }

  /**
   * Returns the MIME type of the file passed as <code>File</code> object.
   */
  public static String getMimeType( File file ) {
    String type = null;
    String fileName = file.getName();
    String extension = FileUtils.getFileExtension(fileName);

    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension.replaceFirst("^\\.", "").toLowerCase());
    }

    if (type == null) {

      switch (extension) {

        case ".pdf":
          type = "application/pdf";
          break;

        case ".p7m":
          type = "application/pkcs7-mime";
          break;

        case ".xml":
          type = "text/xml";
          break;

        default:
          type = "*/*";
      }

    }

    return type;
  }

  private static final int MAX_BYTES = 1024 * 1024;

  /**
   * Generate the SHA-256 in Hex format.
   *
   * @param inputStream
   * @return a string with the hex SHA-256 hash, "0" if the algorithm is not
   * available, or null if the stream cannot be read
   */
  public static String doSHA256(FileInputStream inputStream) {
    // Three outcomes: a hex digest, "0" when SHA-256 is unavailable, or null on a read error. The
    // caller keeps ownership of the stream, which is not closed here.
    int BUFF_SIZE = 8192;
    byte[] buffer = new byte[BUFF_SIZE];
    int read;

    MessageDigest sha256 = null;
    try {
      sha256 = MessageDigest.getInstance("SHA-256");
      BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
      // read returns -1 at end of stream, which ends the loop.
      while ((read = bufferedInputStream.read(buffer)) > 0) {
        sha256.update(buffer, 0, read);
      }
      byte[] hashBytes = sha256.digest();
      return ByteArrayUtils.toHexString(hashBytes);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "0";
    } catch (IOException e) { // Error while reading the file
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Return a string containing the file path without extension
   *
   * @param path
   * @return
   */
  public static String getFilePathWithoutExtension(String path) {
    // Only the last dot is cut: "dir/file.tar.gz" gives "dir/file.tar".
    int pos = path.lastIndexOf(".");
    if (pos >= 0) {
      path = path.substring(0, pos);
    }
    return path;
  }

  /**
   * Extract the simple file name (i.e. file.txt) from a path.
   */
  public static String getFileNameAndExtensionOnly(String path) {
    // With no "/", lastIndexOf gives -1 and the whole string is returned.
    return path.substring(path.lastIndexOf("/") + 1, path.length());
  }

  /**
   * Check the free space available in the parent folder
   *
   * @param context
   * @return the free space in the parent folder (in bytes)
   */
  public static long getFreeSpace(Context context) {
    File storageDir = getStorageDir(context);
    return storageDir.getUsableSpace();
  }

  /**
   * Get downloading memory.
   *
   * @return total available memory.
   */
  public static long getAvailableFreeSpace() {
    String externalStorageState = Environment.getExternalStorageState();
    // A read-only mount still counts as mounted. Any other state reports 0 bytes.
    if ((!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        && (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))) {
      return 0;
    }

    File path = Environment.getExternalStorageDirectory();
    return path.getFreeSpace();
  }

  /**
   * Writes the stream to the given file in the storage dir, unless the file
   * already has the same content.
   *
   * @param inputStream
   * @param destFilePath
   * @param context
   * @return
   */
  public static File getFileHandler(InputStream inputStream,
                                    String destFilePath,
                                    Context context) throws
      IOException {
    File destFile = null;
    File tempFile = null;
    try {
      destFile = new File(getStorageDir(context) + "/" + destFilePath);
      tempFile = File.createTempFile("checkExistance-", String.valueOf(System.currentTimeMillis()));
      org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, tempFile);

      // commons-io contentEquals returns false when destFile does not exist, so a missing
      // destination is always written. An identical one is left untouched.
      if (!org.apache.commons.io.FileUtils.contentEquals(destFile, tempFile)) {
        org.apache.commons.io.FileUtils.copyFile(tempFile, destFile);
      }

      tempFile.delete();
      // A fresh File for the same path is returned, whether or not a copy took place.
      return new File(getStorageDir(context) + "/" + destFilePath);
    } catch (Exception e) {
      CrashHandler.logException(e);
      Logger.error("ErrorBigFile", e.getMessage());
      return null;
    }
  }

  /**
   * Get file extension.
   *
   * @param filePath
   * @return
   */
  public static String getFileExtension(String filePath) {
    int pos = filePath.lastIndexOf(".");
    String extension = "";
    if (pos != -1) {
      extension = filePath.substring(pos);
    }
    return extension;
  }

  /**
   * Get the signed file extension, even with p7m.
   *
   * @param filePath
   * @return
   */
  public static String getSignedFileExtension(String filePath) {
    int pos = filePath.lastIndexOf(".");
    String extension = "";
    if (pos != -1) {
      extension = filePath.substring(pos);
      String name = filePath.substring(0, pos);
      // A ".p7m" wrapper is peeled off recursively so the inner type is reported.
      // "doc.pdf.p7m.p7m" gives ".pdf", while "x.p7m" gives "" because "x" has no dot. The match
      // is case-sensitive.
      if (extension.equals(".p7m"))
        extension = getSignedFileExtension(name);
    }
    return extension;
  }

  /**
   * Get the display name of the file referenced by the uri
   *
   * @param contentUri
   * @return the file name
   */
  public static String getFileName(Context context, Uri contentUri) {
    String result = null;
    ContentResolver contentResolver = context.getContentResolver();
    if (contentUri.getScheme().equals("content")) {
      Cursor cursor = contentResolver.query(contentUri, null, null, null, null);
      try {
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    // Falls back to the last path segment when the scheme is not "content" or the provider has no
    // display name.
    if (result == null) {
      result = contentUri.getPath();
      int cut = result.lastIndexOf('/');
      if (cut != -1) {
        result = result.substring(cut + 1);
      }
    }
    return result;
  }

  /**
   * Transform an uri to a File. This method is useful for the media
   * selection from the gallery phone.
   */
  public static File getFileForUri(Context context, Uri uri) {
    String filePath = null;
    if (DocumentsContract.isDocumentUri(context, uri)) {
      if (isExternalStorageDocument(uri)) {
        final String docId = DocumentsContract.getDocumentId(uri);
        // Document ids have the form "type:path", e.g. "primary:Download/a.pdf" splits into
        // "primary" and "Download/a.pdf".
        final String[] split = docId.split(":");
        final String type = split[0];

        if ("primary".equalsIgnoreCase(type)) {
          filePath = Environment.getExternalStorageDirectory().toString() + "/" + split[1];
        } else if ("home".equalsIgnoreCase(type)) {
          // A "home" id is resolved under the public Documents directory.
          File downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), split[1]);
          filePath = downloadDirectory.getPath();
        }

      } else if (isDownloadsDocument(uri)) {
        final String id = DocumentsContract.getDocumentId(uri);
        // Newer platforms give "raw:" ids, which carry the path, or other non-numeric ids, which
        // are not rows of public_downloads.
        if (id.startsWith("raw:")) {
          filePath = id.substring(4);
        } else if (TextUtils.isDigitsOnly(id)) {
          final Uri contentUri = ContentUris.withAppendedId(
              Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
          filePath = getDataColumn(context, contentUri, null, null);
        }

      } else if (isMediaDocument(uri)) {
        Uri contentUri = null;
        final String docId = DocumentsContract.getDocumentId(uri);
        final String[] split = docId.split(":");
        final String type = split[0];

        if ("image".equals(type)) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        final String selection = "_id=?";
        // split[1] is the media row id, e.g. "image:42" selects _id 42 in the image table.
        final String[] selectionArgs = new String[]{split[1]};
        // Other media types have no table here.
        if (contentUri != null)
          filePath = getDataColumn(context, contentUri, selection, selectionArgs);
      }
    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
      filePath = getDataColumn(context, uri, null, null);

    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      filePath = uri.getPath();
    }

    return filePath != null ? new File(filePath) : null;
  }

  private static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  private static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  private static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
    // The "_data" column holds a filesystem path. null is returned when the query yields no row.
    String column = "_data";
    String[] projection = {column};
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(index);
      }
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Saves to temporary location the file returned by user and returns its
   * Uri.
   *
   * @param context
   * @param toBeSavedUri
   * @return
   * @throws IOException
   */
  public static String saveTemporaryFileWithUriData(Context context, Uri toBeSavedUri) throws IOException {

    InputStream fileLocation = context.getContentResolver().openInputStream(toBeSavedUri);
    if (fileLocation == null) {
      throw new FileNotFoundException();
    }

    try {
      // Every character outside letters, digits, "." and "-" becomes "_", e.g. "my file(1).pdf"
      // becomes "my_file_1_.pdf".
      String filename = FileUtils.getFileName(context, toBeSavedUri)
          .replaceAll("[^a-zA-Z0-9\\.\\-]", "_"); // Be sure the file name does not contain illegal chars
      File file = new File(context.getCacheDir(), filename);
      if (!file.exists() && !file.createNewFile()) {
        throw new IOException();
      }
      OutputStream output = new FileOutputStream(file);

      int read = 0;
      byte[] bytes = new byte[8 * 1024];
      while ((read = fileLocation.read(bytes)) != -1) {
        output.write(bytes, 0, read);
      }
      output.close();
      return Uri.fromFile(file).toString();

    } finally {
      fileLocation.close();
    }
  }

  /**
   * Encode a File to Base 64 String
   *
   * @param file
   * @return
   * @throws IOException
   */
  public static String encodeFileToBase64String(File file) throws IOException {
    // The buffer is sized from the file length at call time, and a single read fills it.
    byte[] bytes = new byte[(int) file.length()];
    try {
      FileInputStream fileInputStream = new FileInputStream(file);
      fileInputStream.read(bytes);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  /**
   * Save a file from its Base 64 String.
   *
   * @param context
   * @param file64
   * @param fileName
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static File saveBase64StringToFile(Context context, String file64, String fileName) throws IOException, FileNotFoundException {
    String filePath = getStorageDir(context).getAbsolutePath();
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    try {
      File mainFolder = new File(filePath);
      if (!mainFolder.exists() && mainFolder.isDirectory()) {
        mainFolder.mkdirs();
      }
      File file = new File(filePath, fileName);
      if (file.exists()) {
        String extension = FileUtils.getFileExtension(file.getPath());

        // Look for a free name by appending " (n)" before the extension
        boolean exists = true;
        String newFileName = fileName;
        int counter = 1;
        while (exists) {
          // The loop renames until the name is free. For "report.pdf", the first pass gives
          // "report (1).pdf". Because fileName is then updated, the next pass matches " (1).pdf"
          // and turns it into "report (2).pdf", and so on.
          if (fileName.endsWith(" (" + counter + ")" + extension)) {
            newFileName = newFileName.replace(" (" + counter + ")", " (" + ++counter + ")");
          } else {
            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + " (" + counter + ")" + extension;
          }
          file = new File(filePath, newFileName);

          if (!file.exists())
            exists = false;

          fileName = newFileName;
        }

      }

      fos = new FileOutputStream(file);
      bos = new BufferedOutputStream(fos);
      // Base64.decode throws IllegalArgumentException on malformed input. The streams are still
      // closed by the finally block.
      byte[] fileBytes = Base64.decode(file64, Base64.DEFAULT);
      bos.write(fileBytes);
      return file;
    } finally {
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Return a temporary File. The File is created inside the cache folder.
   */
  public static File createTempImageFile(Context context) {
    // The pattern gives a 14-digit prefix. createTempFile adds its own unique part, so calls
    // within the same second still get distinct names.
    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    File image = null;
    try {
      // On failure the method returns null rather than throwing.
      image = File.createTempFile(timeStamp, ".jpg", context.getCacheDir());
    } catch (IOException e) {
      image = null;
    }

    return image;
  }


  /**
   * Return true if the uri is referred to an MS Office File, false otherwise.
   * @param filename
   * @return
   */
  public static boolean isMSOfficeFile( String filename ) {
    boolean ret = false;
    String extension = null;
    if(filename.contains("."))
      extension = filename.substring( filename.lastIndexOf("."));
    if(extension != null){
      // Handles names with a copy suffix: ".docx (1)" is cut at "(" and trimmed to ".docx" before
      // matching.
      if(extension.endsWith(")"))
        extension = extension.substring(0,extension.lastIndexOf("(")).trim();
      for(Constants.MS_OFFICE_EXTENSIONS ext : Constants.MS_OFFICE_EXTENSIONS.values()) {
          // Matching uses endsWith with the enum constant name as written, so it is
          // case-sensitive.
          if(extension.endsWith("." + ext.name())){
            ret = true;
            break;
          }
      }
    }
    return ret;
  }

  public static String P7M_MIMETYPE = "application/pkcs7-mime";
  public static String PDF_MIMETYPE = "application/pdf";


  public static boolean isP7M( Uri fileUri, Context context ) {
    String filename = getFileName(context, fileUri);
    File tmpFile = null;
    boolean ret = false;
    if(filename != null){
      // The File is built only from the display name so the name-based MIME lookup can be reused;
      // nothing is read from disk.
      tmpFile = new File(filename);
      ret = isP7M(tmpFile, context);
    }
    return ret;
  }

  public static boolean isP7M( File file, Context context ) {
    String mimeType = FileUtils.getMimeType(file);
    return mimeType.equals(P7M_MIMETYPE);
  }

  public static boolean isPDF( Uri fileUri, Context context ) {
    String filename = getFileName(context, fileUri);
    File tmpFile = null;
    boolean ret = false;
    if(filename != null){
      tmpFile = new File(filename);
      ret = isPDF(tmpFile);
    }
    return ret;
  }

  public static boolean isPDF( File file ) {
    String mimeType = FileUtils.getMimeType(file);
    return mimeType.equals(PDF_MIMETYPE);
  }

  public static boolean isXML( Uri fileUri, Context context ) {
    String filename = getFileName(context, fileUri);
    File tmpFile = null;
    boolean ret = false;
    if(filename != null){
      tmpFile = new File(filename);
      ret = isXML(tmpFile);
    }
    return ret;
  }

  public static boolean isXML( File file ) {
    String mimeType = FileUtils.getMimeType(file);
    return mimeType.equals("text/xml");
  }
}
