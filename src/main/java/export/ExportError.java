package export;

import cz.ixvofen.babyfeed.R;

/** Why an export produced no file; its message is shown in a dialog. */
public enum ExportError {
    NO_ERROR(0),
    WRITE_FAILED(R.string.export_error_write);

    private final int messageResId;

    ExportError(int messageResId) {
        this.messageResId = messageResId;
    }

    public int getMessageResId() {
        return messageResId;
    }
}
