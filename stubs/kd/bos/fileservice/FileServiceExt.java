// Stand-in for the host platform's file service extension: the local path of a stored file.
package kd.bos.fileservice;

public class FileServiceExt {
    public String getRealPath(String path) { return FileService.resolve(path).toString(); }
}
