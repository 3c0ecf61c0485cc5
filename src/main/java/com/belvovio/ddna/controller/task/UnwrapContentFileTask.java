/*
 * Extracts the content of a signed or time-stamped file given by a Uri, writing each step into the
 * app cache. It keeps unwrapping while the output still ends in .p7m, .tsd or .m7m. The final path
 * is returned as a file Uri, and a nonzero library status becomes an UnwrapContentFileException.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.net.Uri;

import com.belvovio.ddna.controller.exception.UnwrapContentFileException;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.File;

public class UnwrapContentFileTask extends CryptokiAsyncTask<Uri, Uri> {


  private DigitSignAction unwrapper;
  /**
   * Prefixes each cache file this task writes, starting at 1 and growing per output path, so
   * nested steps with the same base name get distinct files.
   */
  private int counter;
  private String resultOutputPath;

  public UnwrapContentFileTask(Activity activity, String message) {
    super(activity, message);
    unwrapper = DigitSign.getUnWrapper(activity.getAssets());
    counter = 1;

  }

  @Override
  protected AsyncTaskResult<Uri> doInBackground(Uri... uris) {
    if (uris.length < 1) {
      return new AsyncTaskResult<Uri>(new IllegalArgumentException());
    }
    Uri u = uris[0];
    if (u == null) {
      return new AsyncTaskResult<Uri>(new IllegalArgumentException());
    }
    File uriFile = FileUtils.getFileForUri(getContext(), u);
    String tempFile = uriFile.getAbsolutePath();

    // The status must be zero for success, since unwrap also records resultOutputPath on a failing
    // step.
    long unwrap = unwrap(tempFile, generateOutputFilePath(tempFile));
    if (unwrap == 0 && resultOutputPath != null) {
      return new AsyncTaskResult<Uri>(Uri.parse(fixPath(resultOutputPath)));
    } else {
      return new AsyncTaskResult<Uri>(new UnwrapContentFileException(unwrap));
    }
  }


  private boolean needUnwrap(String filePath) {
    return filePath.endsWith(".p7m") || filePath.endsWith(".tsd") || filePath.endsWith(".m7m");
  }

  private long unwrap(String inputPath, String outputPath) {
    long status;
    // input and output file options
    unwrapper.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, inputPath);
    unwrapper.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, outputPath);
    status = unwrapper.doAction();
    // Recursion ends when a step fails or its output has no wrapped extension, and either way that
    // last output path is recorded.
    if (status == 0 && needUnwrap(outputPath)) {
      status = unwrap(outputPath, generateOutputFilePath(outputPath));
    } else {
      resultOutputPath = outputPath;
    }
    return status;
  }

  private String fixPath(String resultOutputPath) {
    if (resultOutputPath.startsWith("file://")) {
      return resultOutputPath;
    } else {
      return "file://" + resultOutputPath;
    }
  }

  /**
   * Example: "contract.pdf (1).p7m" becomes "contract.pdf", giving cacheDir/1_contract.pdf with
   * counter then 2, while "a.pdf.p7m.p7m" is stripped twice through the recursive call to reach
   * 1_a.pdf.
   */
  private String generateOutputFilePath(String inputPath) {
    String fileName = extractFilename(inputPath);
    if (fileName.endsWith(".p7m")) {
      return generateOutputFilePath(fileName);
    } else {
      File file = new File(getContext().getCacheDir(), counter + "_" + fileName);
      counter++;
      return file.getPath();
    }
  }


  /**
   * Drops the last extension and then any trailing parenthesized suffix, and a name with no dot
   * makes substring throw.
   */
  private String extractFilename(String path) {
    String fileName = FileUtils.getFileNameAndExtensionOnly(path);
    int dotPos = fileName.lastIndexOf('.');
    fileName = fileName.substring(0, dotPos);
    if (fileName.endsWith(")")) {
      fileName = fileName.substring(0, fileName.lastIndexOf("(")).trim();
    }
    return fileName;
  }
}
