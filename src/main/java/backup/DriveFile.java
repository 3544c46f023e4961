package backup;

/** A file stored on Google Drive; its path is its name inside the app folder. */
public class DriveFile {
    private final String path;

    public DriveFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
