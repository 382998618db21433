// Stand-in for the host platform's file service factory: the attachment store is a local folder.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() { return new FileService(); }
}
