package com.android.logupload;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getUploadFileNamePicksTodaysXlogFile() throws Exception {
        String today = "acc_log_" + FileUtil.getCurrentDate() + ".xlog";
        folder.newFile("acc_log_20200101.xlog");
        folder.newFile(today);
        folder.newFile("acc_log_20300101.xlog");
        folder.newFolder("acc_log_99990101.xlog");

        assertEquals(today, FileUtil.getUploadFileName(folder.getRoot().getPath() + "/"));
    }

    @Test
    public void getUploadFileNameIsEmptyForAMissingFolder() {
        assertEquals("", FileUtil.getUploadFileName(new File(folder.getRoot(), "missing").getPath() + "/"));
    }
}
