/*
 * Keeps a container file named rtr.data in the application's files directory, holding a container
 * id and optional signed XML token data. SetFilesDir must run before any other operation, because
 * every path is built from the directory it stores. createContainer writes a fresh container with
 * a random id. readContainer loads it back and rejects a token whose signature does not verify.
 * The four-argument writeContainer rewrites the file with new token data while keeping the
 * existing id. File and parse errors come back as null or false rather than as exceptions.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class Protection {
    private static String localFilesDir;
    private static final String containerFileName = "rtr.data";

    /**
     * Calls getFilesDir up to five times with no pause, skipping null results. After five nulls it
     * throws Engine.LicenseException, which is rethrown unchecked.
     */
    public static void SetFilesDir(Context context) {
        //SetFilesDir should be executed before
        //used in every local file operation
        try {
            int retryCount = 5;
            for (int i = 0; i < retryCount; i++){
                File localFiles = context.getFilesDir();
                if (null == localFiles) {
                    continue;
                }
                localFilesDir =  localFiles.getAbsolutePath();
                return;
            }
            throw new Engine.LicenseException("Application files directory not accessible");
        } catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }

    @Nullable
    private static String createContainer() {
        RtrContainerData containerData = new RtrContainerData();
        // Removing the hyphens turns the 36-character UUID text into 32 hex digits, for example
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        containerData.ContainerId = UUID.randomUUID().toString().replaceAll("-","");
        containerData.XmlToken = null;
        containerData.Signature = null;
        containerData.RequestTime = null;

        // Returns the new id only if the file was written, otherwise null.
        if(writeContainer(containerData) == true)
            return containerData.ContainerId;
        else
            return null;
    }

    private static String getContainerFilePath(){
        String fullPath = localFilesDir + "/" + containerFileName;
        return fullPath;
    }

    private static boolean hasContainer() {
        String fullPath = getContainerFilePath();
        File containerFile = new File(fullPath);
        if (containerFile.exists() == false)
            return false;
        return true;
    }

    private static boolean isValidSignature(String xmlData, String Base64Signature) {
        try {
            RsaSignatureValidator validator = new RsaSignatureValidator();
            return validator.IsValidSignature(xmlData, Base64Signature);
        } catch (Exception exc) {
            return false;
        }
    }

    @Nullable
    private static RtrToken parseXmlToken(String xmlData) {
        RtrToken token = new RtrToken();
        if (token.ParseXmlToken(xmlData)) {
            return token;
        } else {
            return null;
        }
    }

    @Nullable
    private static RtrContainer readContainer()  {
        try {
            String path = getContainerFilePath();
            FileInputStream inputStream = new FileInputStream(path);
            RtrContainerData containerData = new RtrContainerData();
            // A container without a token skips the signature check, so a freshly created one
            // still reads back. A token with a bad signature makes the whole container unreadable.
            containerData.ReadContainerData(inputStream);

            //Check signature of embedded token
            if (containerData.XmlToken != null && isValidSignature(containerData.XmlToken, containerData.Signature) == false)
                return null;

            RtrContainer container = new RtrContainer();
            if (container.ParseContainerData(containerData)) {
                return container;
            } else {
                return null;
            }
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Overwrites the whole file, and any exception yields false.
     */
    private static boolean writeContainer(RtrContainerData containerData)  {
        try {
            String containerFileName = getContainerFilePath();
            FileOutputStream outputStream = new FileOutputStream(containerFileName);
            containerData.WriteContainerData(outputStream);
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception exc) {
            return false;
        }
        return true;
    }

    /**
     * Only updates an existing container that reads back and verifies. It keeps that container's
     * ContainerId and replaces every token field. If none can be read, it returns false without
     * writing.
     */
    private static boolean writeContainer(String xmlToken, String signature, String requestDate, String licenseSignature)  {
        try {
            RtrContainer container = readContainer();
            if (container == null) {
                return false;
            }

            RtrContainerData containerData = new RtrContainerData();
            containerData.ContainerId = container.ContainerId;
            containerData.XmlToken = xmlToken;
            containerData.Signature = signature;
            containerData.RequestTime = requestDate;
            containerData.LicenseSignature = licenseSignature;

            String containerFileName = getContainerFilePath();
            FileOutputStream outputStream = new FileOutputStream(containerFileName);
            containerData.WriteContainerData(outputStream);
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception exc) {
            return false;
        }
        return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
