/*
 * Exports diaries from a date range either as a PDF or, for any other format value, as a zip
 * holding diaries.json plus copies of the images. exportDiaries queries the DAO, shows a toast and
 * returns null when nothing is found, and otherwise hands off to one writer. Each writer returns
 * the absolute path of the produced file, or null after logging a failure. The PDF writer chooses
 * a font, then lays diaries out grouped by year and day, one page per day. The zip writer stages
 * files in a cache folder and deletes it after zipping succeeds.
 */
package com.welbero.mynotes.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.welbero.mynotes.db.DiaryDao;
import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportUtil {

    /**
     * Returns a file path or null. Only the empty-range case tells the user anything (through a
     * toast, which needs a Looper thread). A null from a writer reaches the caller with no
     * message.
     */
    public static String exportDiaries(Context context, DiaryDao diaryDao, LocalDate startDate, LocalDate endDate,
            String format) {
        // 获取指定时间范围内的日记，注意将结束日期向后推一天，以包含当天的日记
        List<Diary> diaries = diaryDao.getDiariesBetweenDates(
                java.sql.Date.valueOf(startDate.toString()),
                java.sql.Date.valueOf(endDate.plusDays(1).toString()));
        if (diaries.isEmpty()) {
            Toast.makeText(context, "所选时间段内没有日记", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Any value other than exactly "pdf", including null or "PDF", produces a zip.
        if ("pdf".equals(format)) {
            return exportToPdf(context, diaries, startDate, endDate);
        } else {
            return exportToZip(context, diaries, startDate, endDate);
        }
    }

    /**
     * Builds diaries.json and an images folder under cache/diary_export, zips that folder into
     * SuperDiary on external storage, then deletes the staging folder.
     */
    private static String exportToZip(Context context, List<Diary> diaries, LocalDate startDate, LocalDate endDate) {
        try {
            // 创建导出目录
            File exportDir = new File(Environment.getExternalStorageDirectory(), "SuperDiary");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            // 创建临时目录
            File tempDir = new File(context.getCacheDir(), "diary_export");
            // Deleting any previous staging folder keeps JSON or images from an earlier export out
            // of this zip.
            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
            tempDir.mkdirs();

            // 创建images子目录
            File imagesDir = new File(tempDir, "images");
            imagesDir.mkdirs();

            // 创建JSON文件
            File jsonFile = new File(tempDir, "diaries.json");
            JSONArray jsonArray = new JSONArray();

            // 处理每条日记
            for (Diary diary : diaries) {
                JSONObject diaryJson = new JSONObject();

                // 添加所有字段到JSON
                diaryJson.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(diary.getCreateDate()));
                diaryJson.put("content", diary.getContent());
                diaryJson.put("title", diary.getTitle());
                // Weather is skipped only when null, while location, lat, lon and emoji are also
                // skipped when empty. A reader must treat all five keys as possibly absent.
                if (diary.getWeather() != null) {
                    diaryJson.put("weather", diary.getWeather());
                }
                diaryJson.put("status", diary.getStatus());
                diaryJson.put("isDraft", diary.isDraft());
                diaryJson.put("isSynced", diary.getIsSynced());
                diaryJson.put("starRating", diary.getStarRating());
                if (diary.getLocation() != null && !diary.getLocation().isEmpty()) {
                    diaryJson.put("location", diary.getLocation());
                }
                if (diary.getLat() != null && !diary.getLat().isEmpty()) {
                    diaryJson.put("lat", diary.getLat());
                }
                if (diary.getLon() != null && !diary.getLon().isEmpty()) {
                    diaryJson.put("lon", diary.getLon());
                }
                diaryJson.put("cloudID", diary.getCloudID());
                diaryJson.put("updateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(diary.getUpdateDate()));
                if (diary.getEmoji() != null && !diary.getEmoji().isEmpty()) {
                    diaryJson.put("emoji", diary.getEmoji());
                }

                // 添加标签
                if (diary.getTags() != null && !diary.getTags().isEmpty()) {
                    JSONArray tagsArray = new JSONArray();
                    for (Tag tag : diary.getTags()) {
                        tagsArray.put(tag.getName());
                    }
                    diaryJson.put("tags", tagsArray);
                }

                // 处理图片
                if (diary.getImages() != null && !diary.getImages().isEmpty()) {
                    JSONArray imagesArray = new JSONArray();
                    for (String imagePath : diary.getImages()) {
                        File sourceImage = new File(imagePath);
                        // A missing source file is skipped without a log entry, so the images
                        // array can be shorter than the diary's list or even empty.
                        if (sourceImage.exists()) {
                            // 生成新的图片文件名：日期_原文件名
                            String newImageName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                    .format(diary.getCreateDate()) + "_" + sourceImage.getName();
                            File targetImage = new File(imagesDir, newImageName);

                            // 复制图片
                            FileUtils.copyFile(sourceImage, targetImage);

                            // 在JSON中记录相对路径
                            imagesArray.put("./images/" + newImageName);
                        }
                    }
                    diaryJson.put("images", imagesArray);
                }

                jsonArray.put(diaryJson);
            }

            // 写入JSON文件
            try (FileWriter writer = new FileWriter(jsonFile)) {
                // Pretty-printed with an indent of four spaces per level.
                writer.write(jsonArray.toString(4));
            }

            // 打包成ZIP
            String zipFileName = "diary_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new java.util.Date()) + ".zip";
            File zipFile = new File(exportDir, zipFileName);
            ZipUtil.zipDirectory(tempDir, zipFile);

            // 清理临时目录
            FileUtils.deleteDirectory(tempDir);

            return zipFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("ExportUtil", "Export failed", e);
            return null;
        }
    }

    private static String exportToPdf(Context context, List<Diary> diaries, LocalDate startDate, LocalDate endDate) {
        try {
            // 生成文件名
            String fileName = "日记导出_" + startDate + "_至_" + endDate + ".pdf";
            File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "SuperDiary");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            File pdfFile = new File(exportDir, fileName);

            // 创建PDF文档
            Document document = new Document(PageSize.A4, 36, 36, 50, 36);
            // The writer must be registered before open() so that content is written to the file.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();

            // 创建字体
            BaseFont baseFont = null;

            // The bundled font is copied from assets into the cache once so it can be loaded by
            // file path. Later exports reuse the cached copy.
            try {
                // 从assets目录加载字体
                File fontFile = new File(context.getCacheDir(), "simfang.ttf");
                if (!fontFile.exists()) {
                    try (InputStream is = context.getAssets().open("fonts/simfang.ttf");
                         FileOutputStream fos = new FileOutputStream(fontFile)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        // read returns -1 at end of stream, which the > 0 test stops on.
                        while ((read = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    }
                }

                // 从本地文件加载字体
                baseFont = BaseFont.createFont(fontFile.getAbsolutePath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            } catch (Exception e) {
                Log.e("ExportUtil", "无法从assets加载字体，尝试使用系统字体", e);
                try {
                    // 尝试加载系统字体
                    String[] systemFontPaths = {
                            "/system/fonts/DroidSansFallback.ttf",
                            "/system/fonts/SimSun.ttf"
                    };

                    // The first existing path that loads wins. A path that exists but fails to
                    // load is logged and the next one is tried.
                    for (String fontPath : systemFontPaths) {
                        try {
                            File systemFontFile = new File(fontPath);
                            if (systemFontFile.exists()) {
                                baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                                break;
                            }
                        } catch (Exception ex) {
                            Log.e("ExportUtil", "尝试加载字体失败: " + fontPath, ex);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("ExportUtil", "无法加载系统字体", ex);
                }
            }

            // 如果所有尝试都失败，使用默认字体
            if (baseFont == null) {
                // Unlike the fonts above, this one is neither embedded nor able to cover
                // characters outside CP1252.
                baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                Log.w("ExportUtil", "所有中文字体加载失败，使用默认字体，中文可能无法正确显示");
            }

            // Every text font below shares baseFont, so whichever font loaded applies to every
            // section except emoji.
            Font yearFont = new Font(baseFont, 48, Font.BOLD);
            Font dateFont = new Font(baseFont, 18, Font.BOLD);
            Font weekdayFont = new Font(baseFont, 14, Font.NORMAL);
            Font timeFont = new Font(baseFont, 14, Font.NORMAL);
            Font titleFont = new Font(baseFont, 18, Font.BOLD);
            Font contentFont = new Font(baseFont, 12, Font.NORMAL);
            Font tagFont = new Font(baseFont, 10, Font.NORMAL, BaseColor.BLUE);
            Font metaFont = new Font(baseFont, 10, Font.NORMAL, BaseColor.GRAY);
            // 创建emoji字体
            Font emojiFont = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED), 14,
                    Font.NORMAL);

            // 按年-日期分组日记
            Map<Integer, Map<LocalDate, List<Diary>>> groupedDiaries = new HashMap<>();
            for (Diary diary : diaries) {
                // The day is taken in the system time zone, matching the HH:mm formatting used for
                // each entry.
                LocalDate date = diary.getCreateDate().toInstant().atZone(java.time.ZoneId.systemDefault())
                        .toLocalDate();
                int year = date.getYear();

                if (!groupedDiaries.containsKey(year)) {
                    groupedDiaries.put(year, new HashMap<>());
                }

                Map<LocalDate, List<Diary>> yearDiaries = groupedDiaries.get(year);
                if (!yearDiaries.containsKey(date)) {
                    yearDiaries.put(date, new ArrayList<>());
                }
                yearDiaries.get(date).add(diary);
            }

            // 将年份转为列表并排序
            List<Integer> years = new ArrayList<>(groupedDiaries.keySet());
            Collections.sort(years);

            // 生成PDF内容
            for (int year : years) {
                // 添加新页面并显示年份
                document.newPage();
                Paragraph yearHeader = new Paragraph(String.valueOf(year), yearFont);
                yearHeader.setAlignment(Element.ALIGN_CENTER);
                yearHeader.setSpacingAfter(50);
                document.add(yearHeader);

                // 获取该年所有日期并排序
                Map<LocalDate, List<Diary>> yearDiaries = groupedDiaries.get(year);
                List<LocalDate> dates = new ArrayList<>(yearDiaries.keySet());
                Collections.sort(dates);

                // 每个日期的日记
                for (LocalDate date : dates) {
                    // 每个日期新开一页
                    document.newPage();

                    // 添加日期标题
                    Paragraph dateHeader = new Paragraph();
                    // %02d zero-pads both parts, so the fifth of March gives "03月05日".
                    Chunk dateText = new Chunk(String.format("%02d月%02d日", date.getMonthValue(), date.getDayOfMonth()),
                            dateFont);
                    dateHeader.add(dateText);
                    dateHeader.setAlignment(Element.ALIGN_LEFT);
                    document.add(dateHeader);

                    // 添加星期几
                    Paragraph weekdayHeader = new Paragraph(
                            "星期" + getChineseWeekday(date.getDayOfWeek().getValue()),
                            weekdayFont);
                    weekdayHeader.setAlignment(Element.ALIGN_LEFT);
                    weekdayHeader.setSpacingAfter(10);
                    document.add(weekdayHeader);

                    // 添加分隔线
                    LineSeparator ls = new LineSeparator();
                    ls.setLineColor(BaseColor.LIGHT_GRAY);
                    ls.setLineWidth(0.5f);
                    document.add(new Chunk(ls));

                    // 该日期下的所有日记
                    for (Diary diary : yearDiaries.get(date)) {
                        // 添加时间
                        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault())
                                .format(diary.getCreateDate());
                        Paragraph timeHeader = new Paragraph(timeStr, timeFont);
                        timeHeader.setSpacingBefore(15);
                        timeHeader.setSpacingAfter(5);
                        document.add(timeHeader);

                        // 添加emoji和标题行
                        if ((diary.getEmoji() != null && !diary.getEmoji().isEmpty()) ||
                                (diary.getTitle() != null && !diary.getTitle().isEmpty())) {

                            Paragraph titleParagraph = new Paragraph();

                            // 添加emoji
                            if (diary.getEmoji() != null && !diary.getEmoji().isEmpty()) {
                                // 将emoji转换为文本形式
                                String emojiText = convertEmojiToText(diary.getEmoji());
                                Chunk emojiChunk = new Chunk(emojiText + " ", emojiFont);
                                titleParagraph.add(emojiChunk);
                            }

                            // 添加标题
                            if (diary.getTitle() != null && !diary.getTitle().isEmpty()) {
                                Chunk titleChunk = new Chunk(diary.getTitle(), titleFont);
                                titleParagraph.add(titleChunk);
                            }

                            titleParagraph.setSpacingAfter(10);
                            document.add(titleParagraph);
                        }

                        // 添加天气和位置信息
                        StringBuilder metaInfo = new StringBuilder();
                        if (diary.getWeather() != null && !diary.getWeather().isEmpty()) {
                            metaInfo.append(diary.getWeather());
                        }

                        if (diary.getLocation() != null && !diary.getLocation().isEmpty()) {
                            if (metaInfo.length() > 0) {
                                metaInfo.append(" · ");
                            }
                            metaInfo.append(diary.getLocation());
                        }

                        if (metaInfo.length() > 0) {
                            Paragraph metaParagraph = new Paragraph(metaInfo.toString(), metaFont);
                            metaParagraph.setSpacingAfter(10);
                            document.add(metaParagraph);
                        }

                        // 添加日记内容
                        if (diary.getContent() != null && !diary.getContent().isEmpty()) {
                            Paragraph contentParagraph = new Paragraph(diary.getContent(), contentFont);
                            contentParagraph.setSpacingAfter(10);
                            document.add(contentParagraph);
                        }

                        // 添加图片
                        if (diary.getImages() != null && !diary.getImages().isEmpty()) {
                            // 计算图片布局，每行最多2张图片
                            int imagesPerRow = 2;
                            int totalImages = diary.getImages().size();
                            int columns = Math.min(totalImages, imagesPerRow);

                            // 创建表格布局图片
                            PdfPTable imageTable = new PdfPTable(columns);
                            imageTable.setWidthPercentage(100);
                            imageTable.setSpacingBefore(10);
                            imageTable.setSpacingAfter(10);

                            // 计算每列宽度
                            float[] columnWidths = new float[columns];
                            for (int i = 0; i < columns; i++) {
                                columnWidths[i] = 1f;
                            }
                            imageTable.setWidths(columnWidths);

                            // 计算图片大小，确保美观
                            float maxImageWidth = (document.getPageSize().getWidth() - document.leftMargin()
                                    - document.rightMargin()) / columns * 0.9f;

                            // 添加图片
                            for (String imagePath : diary.getImages()) {
                                File imageFile = new File(imagePath);
                                if (imageFile.exists()) {
                                    try {
                                        Image img = Image.getInstance(imagePath);

                                        // 优化图片比例，防止过宽或过高
                                        float ratio = maxImageWidth / img.getWidth();
                                        float maxHeight = 180; // 限制最大高度
                                        float heightRatio = maxHeight / img.getHeight();
                                        // The smaller ratio fits the image inside both limits. A
                                        // 1000x800 image with a 235 width gives 0.235 and 0.225,
                                        // so the scale is 0.225 and the result is 225x180. Small
                                        // images are enlarged the same way.
                                        float scaleRatio = Math.min(ratio, heightRatio);

                                        // scalePercent takes a percentage, hence the factor of
                                        // 100.
                                        img.scalePercent(scaleRatio * 100);

                                        PdfPCell imageCell = new PdfPCell();
                                        imageCell.addElement(img);
                                        imageCell.setPadding(5);
                                        imageCell.setBorder(Rectangle.NO_BORDER);
                                        imageCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                        imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                        imageTable.addCell(imageCell);
                                    } catch (Exception e) {
                                        // 图片加载失败时添加空单元格
                                        PdfPCell emptyCell = new PdfPCell();
                                        emptyCell.setBorder(Rectangle.NO_BORDER);
                                        imageTable.addCell(emptyCell);
                                        Log.e("ExportUtil", "Failed to add image: " + imagePath, e);
                                    }
                                } else {
                                    // A missing file also takes a cell, so the padding below
                                    // still completes the last row.
                                    PdfPCell emptyCell = new PdfPCell();
                                    emptyCell.setBorder(Rectangle.NO_BORDER);
                                    imageTable.addCell(emptyCell);
                                }
                            }

                            // 填充空表格单元格，保持布局整齐
                            int remainingCells = columns - (totalImages % columns);
                            if (remainingCells < columns) {
                                for (int i = 0; i < remainingCells; i++) {
                                    PdfPCell emptyCell = new PdfPCell();
                                    emptyCell.setBorder(Rectangle.NO_BORDER);
                                    imageTable.addCell(emptyCell);
                                }
                            }

                            document.add(imageTable);
                        }

                        // 添加标签和星级评分
                        Paragraph bottomInfoParagraph = new Paragraph();

                        // 添加标签
                        if (diary.getTags() != null && !diary.getTags().isEmpty()) {
                            for (Tag tag : diary.getTags()) {
                                bottomInfoParagraph.add(new Chunk("#" + tag.getName() + " ", tagFont));
                            }
                        }

                        // 添加星级评分
                        if (diary.getStarRating() > 0) {
                            // A tab separates the stars from the tags only when tags were already
                            // added.
                            if (bottomInfoParagraph.size() > 0) {
                                bottomInfoParagraph.add(Chunk.TABBING);
                            }

                            StringBuilder stars = new StringBuilder();
                            for (int i = 0; i < diary.getStarRating(); i++) {
                                stars.append("★");
                            }

                            Font starFont = new Font(baseFont, 10, Font.NORMAL, BaseColor.ORANGE);
                            bottomInfoParagraph.add(new Chunk(stars.toString(), starFont));
                        }

                        // The paragraph is added only when it holds tags or stars.
                        if (bottomInfoParagraph.size() > 0) {
                            bottomInfoParagraph.setSpacingBefore(10);
                            document.add(bottomInfoParagraph);
                        }

                        // 添加分隔空白
                        document.add(Chunk.NEWLINE);
                        document.add(new Chunk(ls));
                        document.add(Chunk.NEWLINE);
                    }
                }
            }

            // close() finishes writing the PDF, and the path is returned only after that succeeds.
            document.close();
            return pdfFile.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, such as a font, image table or write error, is logged and yields null.
            Log.e("ExportUtil", "PDF export failed", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps ISO day numbers, from 1 for Monday to 7 for Sunday, to Chinese numerals, with 日 for
     * Sunday. Any other value is returned as its digits.
     */
    private static String getChineseWeekday(int weekday) {
        switch (weekday) {
            case 1:
                return "一";
            case 2:
                return "二";
            case 3:
                return "三";
            case 4:
                return "四";
            case 5:
                return "五";
            case 6:
                return "六";
            case 7:
                return "日";
            default:
                return String.valueOf(weekday);
        }
    }

    // 目前直接返回emoji原文
    private static String convertEmojiToText(String emoji) {
        return emoji;
    }
}
