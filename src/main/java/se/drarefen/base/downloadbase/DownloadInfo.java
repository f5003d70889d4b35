/*
 * Plain holder for a download's target file name and source URL.
 */
package se.drarefen.base.downloadbase;

public class DownloadInfo {
   
    public String fileName;
    public String url;

    public String getUrl() {
       return url;
    }

    public String getFileName() {
       return fileName;
    }
}
