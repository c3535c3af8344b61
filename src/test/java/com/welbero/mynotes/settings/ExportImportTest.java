/*
 * Exercises backup export and import end to end under Robolectric. Export starts from the settings
 * tab's export row and opens ExportActivity, where date pickers set an inclusive range and an
 * all-files-access check gates the export. A format dialog then produces either a ZIP holding
 * diaries.json and an images folder, or a PDF whose text and image objects are inspected with
 * iText. Import goes through the settings import row, a content picker answered with a
 * FileProvider Uri and a confirmation, and its outcome is read from the toast. The round trip
 * restores a wiped store, and a second import adds nothing.
 */
package com.welbero.mynotes.settings;

import static com.welbero.mynotes.Ui.dialog;
import static com.welbero.mynotes.Ui.idle;
import static com.welbero.mynotes.Ui.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.welbero.mynotes.LocalServer;
import com.welbero.mynotes.R;
import com.welbero.mynotes.TestData;
import com.welbero.mynotes.activity.ExportActivity;
import com.welbero.mynotes.activity.HomeActivity;
import com.welbero.mynotes.db.DatabaseHelper;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.utils.ExportUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** J21 export (ExportActivity + ExportUtil) and J22 import (settings' import row + ImportUtil). */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    static { LocalServer.SERVER.getPort(); }

    /**
     * Used both to build the Uri handed to the import picker and to check the Uri in the share
     * intent, so it must match the app's FileProvider authority.
     */
    private static final String AUTHORITY = "com.welbero.mynotes.fileprovider";

    @Before
    public void forgetFoldersOfEarlierTests() {
        // Resets TestData's static state between tests; each test then seeds its own diaries.
        TestData.resetStatics();
    }

    @Test
    public void j21ExportZipAndPdfForAnInclusiveRange() throws Exception {
        LocalDate today = LocalDate.now();
        LocalDate day = today.minusDays(2);
        // One in-range diary two days back, plus one from today and one from thirty days back,
        // which the final single-day range excludes.
        outing(day);
        TestData.diary(today.atTime(7, 0), "今天", "不在范围内");
        TestData.diary(today.minusDays(30).atTime(7, 0), "很久以前", "不在范围内");

        HomeActivity home = settingsTab();
        home.settingFragment.getView().findViewById(R.id.daochuLayout).performClick();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView start = export.findViewById(R.id.startDateText);
        // The start defaults to ten days before today, so the first count covers the outing and
        // today's diary but not the thirty-day-old one.
        assertEquals(today.minusDays(10).toString(), start.getText().toString());
        assertTrue(text(export, R.id.statisticsText).startsWith("检测到 2 条日记，1 张图片，1 个标签"));

        // A start after the end is refused; then the range becomes the single day, both ends included.
        pickDate(start, today.plusDays(1));
        // Picking tomorrow as the start is rejected with a toast, and the field keeps its old
        // date.
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        assertEquals(today.minusDays(10).toString(), start.getText().toString());
        // The end moves to the outing's day before the start does; the count then drops to that
        // one diary.
        pickDate(export.findViewById(R.id.endDateText), day);
        pickDate(start, day);
        assertTrue(text(export, R.id.statisticsText).startsWith("检测到 1 条日记，1 张图片，1 个标签"));

        // Without all-files access the export asks for it first.
        allFilesAccess(false);
        export.findViewById(R.id.exportButton).performClick();
        // The export button sends the user to the all-files-access settings instead of exporting;
        // access is then granted for the rest of the test.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(export).getNextStartedActivity().getAction());
        allFilesAccess(true);

        // The ZIP holds only the in-range diary; its image path is relative ("./images/…"), and
        // substring(2) drops the "./" to find that entry with real bytes.
        File zip = exportAs(export, "ZIP压缩包");
        try (ZipFile z = new ZipFile(zip)) {
            JSONArray diaries = new JSONArray(new String(
                    z.getInputStream(z.getEntry("diaries.json")).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(1, diaries.length());
            JSONObject d = diaries.getJSONObject(0);
            assertEquals("春游", d.getString("title"));
            assertEquals("旅行", d.getJSONArray("tags").getString(0));
            String image = d.getJSONArray("images").getString(0);
            ZipEntry entry = z.getEntry(image.substring(2));
            assertTrue(image.startsWith("./images/") && entry != null && entry.getSize() > 0);
        }
        // 分享 offers the file through the FileProvider.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The success dialog's negative button shares the file; the started intent carries the
        // send intent under EXTRA_INTENT, as a chooser does, with the ZIP MIME type and a Uri
        // under AUTHORITY.
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(AUTHORITY, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        File pdf = exportAs(export, "PDF文档");
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        // PdfReader numbers pages from 1, so the loop runs from 1 through getNumberOfPages and
        // gathers all the text.
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        }
        reader.close();
        // The expected pieces are the title, the year, the zero-padded month and day (for example
        // 05月03日 for May 3), the 09:00 time and the tag with a # prefix.
        for (String shown : new String[]{"春游", String.valueOf(day.getYear()),
                String.format("%02d月%02d日", day.getMonthValue(), day.getDayOfMonth()), "09:00", "#旅行"}) {
            assertTrue(text.toString(), text.toString().contains(shown));
        }

        // A range without diaries exports nothing.
        assertNull(ExportUtil.exportDiaries(export, TestData.diaryDao(), today.minusDays(20), today.minusDays(15), "zip"));
    }

    @Test
    public void j22ImportZipRoundTripsAndBadFileFails() throws Exception {
        // The ZIP path comes straight from ExportUtil for a one-day range; photo keeps the image
        // bytes to compare after the import.
        LocalDate day = LocalDate.now().minusDays(1);
        Diary original = outing(day);
        byte[] photo = Files.readAllBytes(new File(original.getImages().get(0)).toPath());
        File zip = new File(ExportUtil.exportDiaries(TestData.app(), TestData.diaryDao(), day, day, "zip"));

        // Start from an empty store.
        SQLiteDatabase db = new DatabaseHelper(TestData.app()).getWritableDatabase();
        // Empties the link table and both entity tables so that only the import can bring rows
        // back, and the photo file is then removed so the image must come from the archive.
        for (String table : new String[]{"diary_tags", "diary", "tag"}) {
            db.delete(table, null, null);
        }
        new File(original.getImages().get(0)).delete();

        HomeActivity home = settingsTab();
        importFile(home, zip);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        List<Diary> diaries = TestData.diaryDao().getAllDiaries();
        assertEquals(1, diaries.size());
        Diary back = diaries.get(0);
        // The import keeps the diary's cloud ID and writes the image back with identical bytes.
        assertEquals(original.getCloudID(), back.getCloudID());
        assertEquals("春游", back.getTitle());
        assertEquals("旅行", back.getTags().get(0).getName());
        assertArrayEquals(photo, Files.readAllBytes(new File(back.getImages().get(0)).toPath()));

        // Importing the same file again adds nothing.
        importFile(home, zip);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestData.diaryDao().getAllDiaries().size());
        // Still one tag, so the repeat import duplicates neither the diary nor its tag link.
        assertEquals(1, TestData.diaryDao().getAllDiaries().get(0).getTags().size());

        File bad = new File(zip.getParentFile(), "bad.zip");
        // Plain text saved under a .zip name must end in the failure toast.
        Files.write(bad.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        importFile(home, bad);
        assertEquals("导入失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfKeepsAnImageBesideAMissingOne() throws Exception {
        LocalDate day = LocalDate.now().minusDays(1);
        Diary diary = outing(day);
        // Adds a path to a file that does not exist; outing's image list is a mutable ArrayList,
        // so add works, and update stores both paths.
        diary.getImages().add(new File(TestData.app().getFilesDir(), "gone.jpg").getAbsolutePath());
        TestData.diaryDao().update(diary);
        PdfReader reader = new PdfReader(ExportUtil.exportDiaries(TestData.app(), TestData.diaryDao(), day, day, "pdf"));
        int images = 0;
        // Walks every cross-reference entry and counts the streams whose Subtype is Image; exactly
        // one means the missing file was skipped while the real JPEG stayed in the PDF.
        for (int i = 0; i < reader.getXrefSize(); i++) {
            PdfObject o = reader.getPdfObject(i);
            images += o != null && o.isStream() && PdfName.IMAGE.equals(((PRStream) o).get(PdfName.SUBTYPE)) ? 1 : 0;
        }
        assertEquals(1, images);
        reader.close();
    }

    // --- helpers ---

    /** All-files access (SDK 30+) is the app-op Environment.isExternalStorageManager() reads for the primary storage. */
    private static void allFilesAccess(boolean allowed) {
        Context app = TestData.app();
        // Registers an external storage dir, then sets the MANAGE_EXTERNAL_STORAGE op for this
        // app's uid and package to allowed or errored.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static HomeActivity settingsTab() {
        // Agrees to privacy, builds home, then taps the settings tab; the idles let the tab's
        // fragment create its view, which callers reach through home.settingFragment.
        TestData.agreePrivacy(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.bottom_navigation).findViewById(R.id.navigation_settings).performClick();
        idle();
        return home;
    }

    /** A diary on the given day at 09:00 with tag 旅行 and one real JPEG. */
    private static Diary outing(LocalDate day) throws Exception {
        File photo = new File(TestData.app().getFilesDir(), "photo.jpg");
        // An 8x8 RGB image written as a JPEG, so that exports carry a real, non-empty image file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Diary diary = TestData.diary(day.atTime(9, 0), "春游", "去公园", "旅行");
        // A mutable ArrayList rather than the singleton list itself, so that callers can add more
        // image paths.
        diary.setImages(new ArrayList<>(Collections.singletonList(photo.getAbsolutePath())));
        TestData.diaryDao().update(diary);
        return diary;
    }

    private static void pickDate(TextView field, LocalDate date) {
        field.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1, so May is passed as
        // 4.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The idle after confirming lets the date listener update the field and the statistics
        // before the caller reads them.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps export, chooses the format and returns the file the success dialog names. */
    private static File exportAs(ExportActivity export, String format) {
        export.findViewById(R.id.exportButton).performClick();
        ListView formats = dialog().getListView();
        for (int i = 0; i < formats.getAdapter().getCount(); i++) {
            // Matches the format by its label and clicks it with the row's real view; the success
            // dialog that follows names the saved path after the 文件已保存到： prefix, and an empty file
            // fails the helper.
            if (format.equals(formats.getAdapter().getItem(i).toString())) {
                formats.performItemClick(formats.getAdapter().getView(i, null, formats), i, i);
            }
        }
        AlertDialog done = dialog();
        String message = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("文件已保存到："));
        File file = new File(message.substring("文件已保存到：".length()));
        assertTrue(file.length() > 0);
        return file;
    }

    /** Taps the import row, answers the picker with the file's content Uri and confirms. */
    private static void importFile(HomeActivity home, File file) {
        home.settingFragment.getView().findViewById(R.id.daoruLayout).performClick();
        // The import row must start an ACTION_GET_CONTENT picker for a result; the test answers it
        // with RESULT_OK and a content Uri that FileProvider builds for the given file.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = FileProvider.getUriForFile(home, AUTHORITY, file);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The confirmation warns that imported data is appended to existing data; confirming and
        // then idling lets the import finish before the caller reads the toast.
        AlertDialog confirm = dialog();
        assertEquals("导入新数据将会追加到现有数据中，是否继续？",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
