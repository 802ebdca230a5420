/*
 * Manages uploaded customisation files: manuals, text files and images. Manuals and text files are
 * written straight under the configured home directory, while images are staged in a "temp" folder
 * beside the home directory, checked for readability and size, and removed again if they fail.
 * saveLogos later copies the staged images into the home directory's "custom" folder and deletes
 * the staged copies, and deleteTempLogo removes named files from either place. The remaining
 * methods read those files back as trimmed text, PNG bytes or a name list.
 */
package com.valleto.director.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LogoManager extends DirectorServiceBase {

    /**
     * Returns "" on success, "invalidFileType" when the extension or image content is rejected,
     * "fileSizeNotMatch" when image dimensions exceed the limits, or an I/O error message.
     */
    public String importFile(Part filePart, String dirType) {

        File homeDir = new File(serviceManager.getConfigService().getHomeDir());
        // Manual and text cases append a relative path to this value, while image cases replace it
        // with a path in the temp folder.
        String destination = homeDir.getAbsolutePath();

        try {

            String dir = null;
            // Keeps only the last segment of the client-supplied name, so "docs/guide.pdf" becomes
            // "guide.pdf".
            String fileName = new File(filePart.getSubmittedFileName()).getName();
            // With no dot, lastIndexOf returns -1 and the whole name becomes the extension, e.g.
            // "readme" gives "readme", which no case accepts.
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            // The temp folder is a sibling of the home directory, not inside it.
            File tempDir = new File(homeDir.getParent() + File.separator + "temp");

            switch (dirType) {
                case "userManual":
                    if (!Utils.checkEquals(ext, "pdf")) {
                        return "invalidFileType";
                    }

                    // Manuals keep the uploaded file name, unlike the other types, which use fixed
                    // names.
                    dir = "manuals" + File.separator + "user" + File.separator + fileName;
                    destination += File.separator + dir;
                    // Clears manuals/user before writing, so only the newly uploaded manual
                    // remains in that folder.
                    deleteFiles(dirType);
                    break;

                case "commandManual":
                    if (!Utils.checkEquals(ext, "pdf")) {
                        return "invalidFileType";
                    }
                    dir = "manuals" + File.separator + "command" + File.separator + fileName;
                    destination += File.separator + dir;
                    deleteFiles(dirType);
                    break;

                case "disclaimer":
                    if (!Utils.checkEquals(ext, "txt")) {
                        return "invalidFileType";
                    }
                    // Text files go to fixed names under custom, so a new upload replaces the
                    // previous one.
                    dir = "custom" + File.separator + "disclaimer.txt";
                    destination += File.separator + dir;
                    break;

                case "Copyright":
                    if (!Utils.checkEquals(ext, "txt")) {
                        return "invalidFileType";
                    }

                    dir = "custom" + File.separator + "copyright.txt";
                    destination += File.separator + dir;
                    break;

                case "hostname":
                    if (!Utils.checkEquals(ext, "txt")) {
                        return "invalidFileType";
                    }

                    dir = "custom" + File.separator + "hostname.txt";
                    destination += File.separator + dir;
                    break;

                case "softwareName":
                    if (!Utils.checkEquals(ext, "txt")) {
                        return "invalidFileType";
                    }
                    dir = "custom" + File.separator + "name.txt";
                    destination += File.separator + dir;
                    break;

                case "backgroundLogo":
                    if (!Utils.checkEquals(ext, "png")) {
                        return "invalidFileType";
                    }
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    // Images are staged under the fixed names that saveLogos later looks for and
                    // copies into custom.
                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + "background.png";
                    break;

                case "brandLogo":
                    if (!Utils.checkEquals(ext, "png")) {
                        return "invalidFileType";
                    }
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + "brand_logo.png";
                    break;

                case "productLogo":
                    if (!Utils.checkEquals(ext, "png")) {
                        return "invalidFileType";
                    }

                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + "product_logo.png";
                    break;

                case "softwareLogo":
                    if (!Utils.checkEquals(ext, "png")) {
                        return "invalidFileType";
                    }
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + "software_logo.png";
                    break;

                case "tipIcon":
                    if (!Utils.checkEquals(ext, "png")) {
                        return "invalidFileType";
                    }
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + "tips_logo.png";
                    break;

                case "favIcon":
                    if (!Utils.checkEquals(ext, "ico")) {
                        return "invalidFileType";
                    }

                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }

                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + "favicon.ico";
                    break;

                case "virtualButton":
                case "virtualButtonPressed":
                case "virtualButtonLed":
                    // JPG is accepted for button images even though they are stored under a .png
                    // name; the later ImageIO check reads the content, not the name.
                    if (!Utils.checkEquals(ext, "png") && !Utils.checkEquals(ext, "jpg")) {
                        return "invalidFileType";
                    }

                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }

                    // virtualButton maps to virtual_1.png, virtualButtonPressed to virtual_2.png,
                    // and virtualButtonLed to virtual_3.png.
                    String imgName = Utils.checkEquals(dirType, "virtualButton") ? "virtual_1.png" :
                            Utils.checkEquals(dirType, "virtualButtonPressed") ? "virtual_2.png" : "virtual_3.png";
                    destination = homeDir.getParent() + File.separator + "temp" + File.separator + imgName;
                    break;
            }

            // Creates missing folders such as manuals/command or custom before the file is opened
            // for writing.
            new File(destination).getParentFile().mkdirs();
            OutputStream outputStream = new FileOutputStream(destination);
            IOUtils.copy(filePart.getInputStream(), outputStream);
            outputStream.flush();
            outputStream.close();

        } catch (IOException e) {
            // The exception text is returned as the result string, so callers can get arbitrary
            // messages besides the fixed codes.
            return e.getMessage();
        }

        // Runs only after the file has been written; for manual and text types this returns "".
        return checkImageSize(destination, dirType);
    }

    /**
     * Returns the result of File.delete for single files; for the manual folders it stays true
     * unless cleaning throws, and even then the error is only logged.
     */
    public boolean deleteFiles(String dirType) {
        boolean result = true;

        try {
            String dir = null;
            String type = "file";

            switch (dirType) {
                case "userManual":
                    dir = "manuals" + File.separator + "user";
                    type = "directory";
                    break;

                case "commandManual":
                    dir = "manuals" + File.separator + "command";
                    type = "directory";
                    break;

                case "disclaimer":
                    dir = "custom" + File.separator + "disclaimer.txt";
                    break;

                case "Copyright":
                    dir = "custom" + File.separator + "copyright.txt";
                    break;

                case "hostname":
                    dir = "custom" + File.separator + "hostname.txt";
                    break;

                case "softwareName":
                    dir = "custom" + File.separator + "name.txt";
                    break;
            }


            File file = new File(serviceManager.getConfigService().getHomeDir() + File.separator + dir);

            if (type.equals("directory")) {
                // Removes everything inside the manual folder but keeps the folder itself.
                FileUtils.cleanDirectory(file);
            } else {
                result = file.delete();
            }
        } catch (IOException e) {
            LogManager.logError("Error while clean directory : " + e.getMessage());
        }
        return result;
    }

    // Deletes an uploaded image that cannot be read or whose dimensions exceed the limits for its type
    private String checkImageSize(String destination, String dirType) {
        try {
            // An empty or null destination means nothing was written, so there is nothing to
            // check.
            if (Utils.checkNullEmpty(destination)) {
                return "";
            }

            // Only image types are checked; manuals and text files pass with "".
            if (!(dirType.equals("backgroundLogo") || dirType.equals("brandLogo") || dirType.equals("productLogo")
                    || dirType.equals("softwareLogo") || dirType.equals("tipIcon") || dirType.equals("favIcon")
                    || dirType.equals("virtualButton") || dirType.equals("virtualButtonPressed") || dirType.equals("virtualButtonLed"))) {
                return "";
            }

            boolean sizeNotMatch = false;
            File imgFile = new File(destination);
            // ImageIO.read returns null when no installed reader recognises the content, for
            // example a text file renamed to .png; such a file is deleted.
            BufferedImage bimg = ImageIO.read(imgFile);
            if (bimg == null) {
                imgFile.delete();
                return "invalidFileType";
            }

            // Logo types other than icons and buttons are limited to 50 pixels high, e.g. a 90x60
            // brandLogo is rejected here although its width is within 100.
            if (!dirType.equals("favIcon") && !dirType.equals("tipIcon") && !dirType.equals("virtualButton")
                    && !dirType.equals("virtualButtonPressed") && !dirType.equals("virtualButtonLed") && bimg.getHeight() > 50) {
                imgFile.delete();
                sizeNotMatch = true;
            } else if (((dirType.equals("virtualButton") || dirType.equals("virtualButtonPressed") || dirType.equals("virtualButtonLed")) && (bimg.getWidth() > 500 || bimg.getHeight() > 500))) {
                imgFile.delete();
                sizeNotMatch = true;
            } else {
                // Width limits are background 70, brand 100, product 350 and software 500; tipIcon
                // must fit in 32x32 and favIcon in 16x16. A 300x40 productLogo passes both checks
                // and returns "", while a 32x33 tipIcon is rejected.
                if ((dirType.equals("backgroundLogo") && bimg.getWidth() > 70) ||
                        (dirType.equals("brandLogo") && bimg.getWidth() > 100) ||
                        (dirType.equals("productLogo") && bimg.getWidth() > 350) ||
                        (dirType.equals("softwareLogo") && bimg.getWidth() > 500) ||
                        (dirType.equals("tipIcon") && (bimg.getWidth() > 32 || bimg.getHeight() > 32)) ||
                        (dirType.equals("favIcon") && (bimg.getWidth() > 16 || bimg.getHeight() > 16))) {
                    imgFile.delete();
                    sizeNotMatch = true;
                }
            }

            if (sizeNotMatch) {
                return "fileSizeNotMatch";
            }
        } catch (IOException e) {
            // A read error is only logged and the method returns "", so the uploaded file is kept.
            LogManager.logError(e.getMessage());
        }

        return "";
    }

    /**
     * Returns "" when the file is missing; otherwise joins the lines with newlines and trims, so "
     * abc\n\n" yields "abc".
     */
    public String readFile(String dir, String fileName) throws IOException {

        File file = new File(dir + File.separator + fileName);
        String text = "";

        if (file.exists()) {

            // FileReader decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new FileReader(file));
            String strLine;

            while ((strLine = br.readLine()) != null) {
                text += strLine + "\n";
            }
            br.close();
        }

        return text.trim();
    }


    /**
     * Re-encodes any image ImageIO can read as PNG, so an ICO or JPG source comes back as PNG
     * bytes; an I/O failure yields an empty array.
     */
    public byte[] getImage(File dir, String imageName) {
        byte[] imageInByte = new byte[0];
        try {

            BufferedImage originalImage = ImageIO.read(new File(dir.getAbsolutePath()
                    + File.separator + imageName));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(originalImage, "png", baos);
            baos.flush();
            imageInByte = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            LogManager.logError("Error fetching image ", e);
        }


        return imageInByte;
    }

    /**
     * Null or empty arguments, or a missing folder, give an empty array; a missing folder is also
     * created, one level only, for later calls.
     */
    public byte[] fetchLogoImage(String dir, String imageName) {
        if (!Utils.checkNullEmpty(dir) && !Utils.checkNullEmpty(imageName)) {

            File imageDir = new File(dir);

            if (imageDir.exists()) {
                return getImage(imageDir, imageName);
            } else {
                imageDir.mkdir();
            }

        }
        return new byte[0];
    }

    /**
     * Lists every entry in home/custom, files and subfolders alike; if the folder is missing it is
     * created and the list is empty.
     */
    public List<String> logoNameList() {
        List logoList = new ArrayList();
        File imageDir = new File(serviceManager.getConfigService().getHomeDir() + File.separator + "custom");
        if (imageDir.exists()) {

            List list = Arrays.asList(imageDir.list());
            if (!list.isEmpty()) {
                for(int i=0; i<list.size();i++){
                    logoList.add(list.get(i));
                }
            }
        } else {
            imageDir.mkdir();
        }
        return logoList;
    }

    /**
     * A dir value of "temp" selects the staging folder, and any other value selects home/custom;
     * returns only the names that were actually found and deleted.
     */
    public List<String> deleteTempLogo(String dir, List<String> logoList) {
        File homeDir = new File(serviceManager.getConfigService().getHomeDir());
        File tempDir = new File(homeDir.getParent() + File.separator + "temp");
        List nameList = new ArrayList();
        File baseDir = dir.equals("temp") ? tempDir : new File(homeDir.getAbsolutePath() + File.separator + "custom");

        for (String name : logoList) {
            // String concatenation uses the File's path when the temp folder is chosen.
            File file = new File((dir.equals("temp") ? tempDir : homeDir.getAbsolutePath() + File.separator + "custom") + File.separator + name);
            // The containment check skips names that resolve outside the base folder, e.g.
            // "../config.txt".
            if (file.exists() && isInsideDir(baseDir, file)) {
                file.delete();
                nameList.add(name);
            }
        }

        // The temp folder is removed once it is empty, so a later upload recreates it.
        if (tempDir.exists() && Utils.checkEquals(tempDir.listFiles().length, 0)) {
            try {
                FileUtils.deleteDirectory(tempDir);
            } catch (IOException e) {
                LogManager.logError("Temp dir not deleted.", e);
            }
        }

        return nameList;
    }


    private boolean isInsideDir(File baseDir, File file) {
        try {
            // Appending the separator keeps a sibling such as "custom2" from matching "custom",
            // and also excludes the base folder itself.
            return file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            LogManager.logError("Error resolving file " + file.getName(), e);
            return false;
        }
    }

    public List<String> saveLogos() {
        // The nine fixed names that importFile gives to staged images.
        String[] logoList = new String[]{"background.png", "brand_logo.png", "software_logo.png", "product_logo.png", "tips_logo.png", "favicon.ico", "virtual_1.png", "virtual_2.png", "virtual_3.png"};
        File homeDir = new File(serviceManager.getConfigService().getHomeDir());

        List nameList = new ArrayList();

        for (String name : logoList) {
            File file = new File(homeDir.getParent() + File.separator + "temp" + File.separator + name);
            if (file.exists()) {
                String sourcePath = homeDir.getParent() + File.separator + "temp" + File.separator + name;
                // Overwrites any existing file of the same name in custom; if custom does not
                // exist, FileOutputStream fails and the error is logged below.
                String destinationPath = homeDir.getAbsolutePath() + File.separator + "custom" + File.separator + name;

                try {
                    InputStream inputStream = new FileInputStream(sourcePath);
                    OutputStream outputStream = new FileOutputStream(destinationPath);
                    IOUtils.copy(inputStream, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    // The name is recorded and the staged copy deleted only after the copy has
                    // finished without an exception.
                    nameList.add(name);

                    File sourceFile = new File(sourcePath);
                    sourceFile.delete();
                } catch (IOException e) {
                    LogManager.logError(name + " file not saved.", e);
                }
            }
        }

        return nameList;
    }

    /**
     * True as soon as any listed name exists in custom; an empty list gives false.
     */
    public Boolean customImagesPresent(List<String> logoList) {
        File homeDir = new File(serviceManager.getConfigService().getHomeDir());
        for (String logoName : logoList) {
            File file = new File(homeDir + File.separator + "custom" + File.separator + logoName);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }
}
