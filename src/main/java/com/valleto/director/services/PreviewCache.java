/*
 * Keeps on-disk JPEG snapshots of video sources and serves them by MAC address. initPreviewCache
 * sets up the preview folder and starts a background loop on the shared thread executor. While
 * "jpgImagePreview" is on, the loop downloads each eligible device's capture image every
 * "previewCacheInterval" seconds, stamps the device and its connected decoders, and broadcasts
 * changes. readDevicePreview returns a stored snapshot, and deleteAllCachedPreviews stops the loop
 * by clearing the shared volatile token and empties the folder. previewDirPath is set by
 * initPreviewDir, so initPreviewCache must run before the other methods.
 */
package com.valleto.director.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DisplayStatus;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class PreviewCache extends DirectorServiceBase {
    private String previewDirPath;
    /**
     * Id of the one loop allowed to keep running; each loop writes its own id here, so a newer
     * call to initPreviewCache makes an older loop exit at its next check.
     */
    private volatile String threadUid;


    public void initPreviewCache() {
        initPreviewDir();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    String threadUID = UUID.randomUUID().toString();
                    threadUid = threadUID;
                    // The first pass asks processCacheFile to stamp lastUpdated and send a full
                    // broadcast; later passes only report preview changes.
                    boolean firstTimeInThread = true;
                    LogManager.logDebug("Init Cache previews (thread Id : " + threadUID + ")");
                    while (Utils.checkEquals(threadUid, threadUID)) {

                        // The flag is read again on every pass, so switching previews on or off
                        // takes effect without restarting the loop.
                        if (getConfigService().getBooleanValue("jpgImagePreview")) {
                            try {
                                processCacheFile(firstTimeInThread);
                            } catch (RuntimeException ex) {
                                LogManager.logDebug("Error in preview thread ", ex);
                            }
                        }
                        firstTimeInThread = false;
                        // The interval is in seconds, e.g. 5 gives a 5000 ms sleep.
                        Thread.sleep(serviceManager.getConfigService().getIntValue("previewCacheInterval") * 1000);
                    }
                } catch (Exception ex) {
                    LogManager.logDebug("Error in preview thread ", ex);
                }
            }
        };

        serviceManager.getThreadExecutor().execute(r);
    }

    private void initPreviewDir() {
        String homeDir = serviceManager.getConfigService().getHomeDir();
        if (homeDir == null) {
            // Fallback used when config has no home directory.
            homeDir = "C:\\thunder";
        }

        previewDirPath = homeDir + File.separator + "data" + File.separator + "preview";
        File previewDir = new File(previewDirPath);
        if (!previewDir.exists()) {
            // mkdir creates only the last folder, so if home/data is missing it returns false and
            // no folder exists.
            previewDir.mkdir();
        }
    }


    private String getPreviewDir() {
        return previewDirPath;
    }

    protected void processCacheFile(boolean updateAndNotify) {

        // Iterates over a copy of the device list rather than the list returned by the data
        // service.
        List<Device> devices = new ArrayList<Device>(serviceManager.getDataService().getDevices());
        for (Device device : devices) {

            // Only non-decoder sources with a non-empty preview URL, previews enabled and status
            // SOURCE_AVAILABLE are captured.
            if (!Utils.checkNullEmpty(device.getVideoPreviewUrl()) && !device.isDecoder() && device.isVideoPreviewEnabled()
                    && device.getDisplayStatus() == DisplayStatus.SOURCE_AVAILABLE) {

                String streamUrl = device.getVideoPreviewUrl();

                // Derives the still-image address from the stream address, e.g. ".../stream"
                // becomes ".../capture.jpg"; every occurrence of "/stream" is replaced.
                String imageUrl = streamUrl.replace("/stream", "/capture.jpg");
                try {
                    FileUtils.copyURLToFile(new URL(imageUrl),
                            new File(getPreviewDir() + File.separator + device.getMacAddress() + ".jpg"));
                    device.setPreviewUpdated(System.currentTimeMillis());

                    // Decoders showing this source get the same timestamp, so their previews
                    // refresh too; timestamps are set only after a successful download.
                    Set<String> connectedDecoderNames = serviceManager.getMatrixService().getConnectedDecoderNames(device.getName());

                    for (String connectedDecoderName : connectedDecoderNames) {
                        Device connectedDecoder = serviceManager.getDataService().getDeviceByName(connectedDecoderName);
                        connectedDecoder.setPreviewUpdated(System.currentTimeMillis());
                    }
                } catch (IOException e) {
                    LogManager.logError("Error saving preview file: " + e.getMessage());
                }

                if (updateAndNotify) {
                    // Set even when the download failed, since it lies outside the try.
                    device.setLastUpdated(new Date());
                }
            }
        }

        if (updateAndNotify) {
            // The full broadcast goes out only on the first pass, while the preview-changed
            // broadcast is sent on every pass, even when no device qualified.
            serviceManager.getBroadcastService().broadcastMessage();
        }
        serviceManager.getBroadcastService().broadcastPreviewChanged();
    }


    /**
     * Returns null, not an empty array, when the file is missing, resolves outside the preview
     * folder, or cannot be read.
     */
    public byte[] readDevicePreview(String deviceMac) {
        byte[] fileBytes = null;
        String previewDir = getPreviewDir();
        String filePath = previewDir + File.separator + deviceMac + ".jpg";
        LogManager.logDebug(filePath);
        File previewFile = new File(filePath);
        // The canonical check rejects MAC values such as "../x" that would point outside the
        // preview folder.
        if (previewFile.exists() && isInPreviewDir(previewDir, previewFile)) {

            try {
                fileBytes = FileUtils.readFileToByteArray(previewFile);
            } catch (IOException e) {
                LogManager.logError("Error reading preview file " + e.getMessage());
            }

        }
        return fileBytes;
    }

    private boolean isInPreviewDir(String previewDir, File file) {
        try {
            String base = new File(previewDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LogManager.logError("Error resolving preview file " + e.getMessage());
            return false;
        }
    }

    public void deleteAllCachedPreviews() {
        String previewDir = getPreviewDir();
        LogManager.logInfo("Deleting all cached Previews - " + threadUid);
        LogManager.logDebug(previewDir);
        File previewFolder = new File(previewDir);

        //changing UID to null to break loop of thread
        threadUid = null;
        // Deletes the entries directly inside the folder but keeps the folder; initPreviewCache
        // has to be called again to restart caching.
        if (previewFolder.exists() && previewFolder.isDirectory()) {
            File[] files = previewFolder.listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    LogManager.logDebug("Deleting : " + file.getName());
                    file.delete();
                }
            }
        }
    }
}
