/*
 * Exports a case's sub-documents as a ZIP file in the temp directory. Memos become text files
 * named after their subject; external documents are fetched with their binary content and written
 * under their own filenames. The work folder is then compressed and deleted. Both getCaseFiles
 * variants follow these steps, but the one taking a user first checks read permission on each
 * sub-document and skips those it denies. Both call the shared writeFile for each file, then
 * zipFolder.
 */
package net.torterex.selfservice.util;

import is.hugvit.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.AccessControl;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.exceptions.DocumentSecurityException;
import net.torterex.selfservice.services.CaseService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class provides utility functions for dealing with file-related issues
 * involving cases.
 */
public class CaseExportUtil {

    private static final Logger logger = Logger.getLogger(CaseExportUtil.class);

    /**
     * Retrieves a list of files associated with a case and bundles them into a
     * ZIP archive.
     * 
     * @param caseId
     * @param includeAllDocuments
     * @return
     * @throws SelfServiceException
     */
    public static final File getCaseFiles(String caseId, boolean includeAllDocuments) throws SelfServiceException {
        // Declared outside the try so the finally block can delete the work folder and close the
        // archive whatever happens.
        ZipOutputStream out = null;
        File zipFolder = null;

        try {
            BaseCase bc = CaseService.getCase(caseId);

            // A missing case, or one with no sub-documents, produces no archive; control falls
            // through to the final return null.
            if (bc != null && bc.getSubDocumentCount() > 0) {
                File tempFolder = Util.getTempDirectory();
                String baseFolder = tempFolder.getAbsolutePath();
                // Ensures a separator between the temp path and the case folder name, since the
                // paths below are built by joining strings.
                if (!baseFolder.endsWith(File.separator)) {
                    baseFolder += File.separator;
                }

                // Slashes in the reference number would create nested folders, so they become
                // dashes: "AB/15" gives folder "AB-15" and archive "AB-15.zip". An invalid result,
                // for example an empty one, falls back to the case id.
                String fName = bc.getReferenceNumber().replace("/", "-");
                if (!StringUtil.isValid(fName)) {
                    fName = bc.getId();
                }

                // Generate path for case.
                String caseFolderName = baseFolder + fName + File.separator;

                // Prepare folder for export.
                zipFolder = new File(caseFolderName);
                // A folder left by an earlier export of the same case is emptied so its old files
                // do not end up in the new archive. If emptying fails, the export only logs a
                // warning and goes on with whatever remains.
                if (zipFolder.exists()) {
                    try {
                        FileUtils.cleanDirectory(zipFolder);
                    } catch (IOException ex) {
                        logger.warn("Could not clean directory for zipped case data.", ex);
                    }
                } else {
                    // Failure to create the work folder stops the export with a
                    // SelfServiceException.
                    if (!zipFolder.mkdir()) {
                        logger.error("Could not create working directory while exporting files.  Check folder permissions on folder: "
                                + baseFolder);
                        throw new SelfServiceException(
                                "Could not create working directory while exporting files.  Check folder permissions on folder: "
                                        + baseFolder);
                    }
                }

                // Enumerate sub-documents and prepare them for zipping.
                for (SubDocument subDoc : bc.getSubDocuments()) {
                    if (subDoc instanceof Memo) {
                        Memo memo = (Memo) subDoc;
                        // Write separate file for memo using the subject as the filename: [subject.txt].
                        writeFile(StringUtil.sanitizeFileName(memo.getSubject() + ".txt"), caseFolderName, memo.getBody().getBytes());
                    } else if (subDoc instanceof ExternalDocument) {
                        // Retrieve full external document, with binary file stream.
                        ExternalDocument doc = CaseService.getExternalDocument(subDoc.getId(), true);
                        // Documents that cannot be fetched are skipped. Application forms are also
                        // skipped unless includeAllDocuments is set.
                        if (doc == null || (!includeAllDocuments && doc instanceof ApplicationForm)) {
                            continue;
                        }

                        // Write the file to the disk.
                        writeFile(StringUtil.sanitizeFileName(doc.getFilename()), caseFolderName, doc.getStream());
                    }
                }

                // The archive is written beside the work folder, not inside it, so it survives the
                // deletion of that folder in the finally block.
                String zipFile = baseFolder + fName + ".zip";

                // Compress the export folder.
                out = new ZipOutputStream(new FileOutputStream(zipFile));
                // Passing baseFolder makes each entry name relative to the temp directory, so
                // entries sit under a top folder named after the case, such as "AB-15/Note.txt".
                zipFolder(zipFolder, out, baseFolder);

                // The stream is still open at this point; the finally block closes it, which
                // finishes the ZIP, before the caller receives the File.
                return new File(zipFile);
            }
        } catch (FileNotFoundException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
        finally {
            // Runs after both success and failure, so the loose exported files never outlive the
            // call.
            if (zipFolder != null) {
                // Delete temp directory.
                try {
                    FileUtils.deleteDirectory(zipFolder);
                } catch (IOException ex) {
                    logger.warn("Could not delete temp directory after zipping case data.", ex);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    // An exception thrown here, in finally, replaces the pending return value, so
                    // the caller gets a SelfServiceException instead of the File.
                    throw new SelfServiceException(ex);
                }
            }
        }

        return null;
    }

    /**
     * Retrieves a list of files associated with a case and bundles them into a
     * ZIP archive.
     * 
     * @param caseId
     * @param includeAllDocuments
     * @param user
     * @return
     * @throws SelfServiceException
     */
    public static final File getCaseFiles(String caseId, boolean includeAllDocuments, User user) throws SelfServiceException {
        ZipOutputStream out = null;
        File zipFolder = null;

        // Same flow as the overload without a user; only the per-document permission check
        // differs.
        try {
            BaseCase bc = CaseService.getCase(caseId);

            if (bc != null && bc.getSubDocumentCount() > 0) {
                File tempFolder = Util.getTempDirectory();
                String baseFolder = tempFolder.getAbsolutePath();
                if (!baseFolder.endsWith(File.separator)) {
                    baseFolder += File.separator;
                }

                String fName = bc.getReferenceNumber().replace("/", "-");
                if (!StringUtil.isValid(fName)) {
                    fName = bc.getId();
                }

                // Generate path for case.
                String caseFolderName = baseFolder + fName + File.separator;

                // Prepare folder for export.
                zipFolder = new File(caseFolderName);
                if (zipFolder.exists()) {
                    try {
                        FileUtils.cleanDirectory(zipFolder);
                    } catch (IOException ex) {
                        logger.warn("Could not clean directory for zipped case data.", ex);
                    }
                } else {
                    if (!zipFolder.mkdir()) {
                        logger.error("Could not create working directory while exporting files.  Check folder permissions on folder: "
                                + baseFolder);
                        throw new SelfServiceException(
                                "Could not create working directory while exporting files.  Check folder permissions on folder: "
                                        + baseFolder);
                    }
                }

                // Enumerate sub-documents and prepare them for zipping.
                for (SubDocument subDoc : bc.getSubDocuments()) {
                    // The catch covers the whole block, so a DocumentSecurityException raised
                    // anywhere in it skips only that document and the loop goes on to the next.
                    try {
                        // Validate access right.
                        DocumentSecurityUtil.validatePermission(subDoc, user, AccessControl.Permission.READ);

                        if (subDoc instanceof Memo) {
                            Memo memo = (Memo) subDoc;
                            // Write separate file for memo using the subject as the filename: [subject.txt].
                            writeFile(StringUtil.sanitizeFileName(memo.getSubject() + ".txt"), caseFolderName, memo.getBody().getBytes());
                        } else if (subDoc instanceof ExternalDocument) {
                            // Retrieve full external document, with binary file stream.
                            ExternalDocument doc = CaseService.getExternalDocument(subDoc.getId(), true);
                            if (doc == null || (!includeAllDocuments && doc instanceof ApplicationForm)) {
                                continue;
                            }

                            // Write the file to the disk.
                            writeFile(StringUtil.sanitizeFileName(doc.getFilename()), caseFolderName, doc.getStream());
                        }
                    } catch (DocumentSecurityException e) {
                    	// User has no access to this document. Move on to next one.
					}
                }

                String zipFile = baseFolder + fName + ".zip";

                // Compress the export folder.
                out = new ZipOutputStream(new FileOutputStream(zipFile));
                zipFolder(zipFolder, out, baseFolder);

                return new File(zipFile);
            }
        } catch (FileNotFoundException ex) {
            throw new SelfServiceException(ex);
        } catch (IOException ex) {
            throw new SelfServiceException(ex);
        }
        finally {
            if (zipFolder != null) {
                // Delete temp directory.
                try {
                    FileUtils.deleteDirectory(zipFolder);
                } catch (IOException ex) {
                    logger.warn("Could not delete temp directory after zipping case data.", ex);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    throw new SelfServiceException(ex);
                }
            }
        }

        return null;
    }

    /**
     * Write a file to a given path.
     * 
     * @param filename
     * @param basepath
     * @param data
     * @throws IOException
     */
    private static final void writeFile(String filename, String basepath, byte[] data) throws IOException {
        FileOutputStream fos = null;

        try {
            // If the target name is taken, the first free name is found by adding _2, _3 and so on
            // before the extension: with Note.txt taken it tries Note_2.txt, then Note_3.txt.
            String path = basepath + filename;
            File file = new File(path);

            // Avoid overwriting existing files with the same name (e.g. memos)
            if (file.exists() && file.isFile()) {
                String extension = FilenameUtils.getExtension(filename);
                String baseName = FilenameUtils.getBaseName(filename);
                // Numbering starts at 2, so the existing file counts as the first of that name.
                int iterationCounter = 2;
                String newFileName = String.format("%s_%d.%s", baseName, iterationCounter, extension);
                file = new File(basepath + newFileName);

                while (file.exists()) {
                    iterationCounter++;
                    newFileName = String.format("%s_%d.%s", baseName, iterationCounter, extension);
                    file = new File(basepath + newFileName);
                }

                path = basepath + newFileName;
                fos = new FileOutputStream(path);
                fos.write(data);

            } else {
                fos = new FileOutputStream(path);
                fos.write(data);
            }
        } finally {
            // The stream is closed even when the write fails, and the IOException still reaches
            // the caller.
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Compress an entire folder structure into a ZIP archive.
     * 
     * @param folder
     * @param zip
     * @param baseName
     * @throws IOException
     */
    private static final void zipFolder(File folder, ZipOutputStream zip, String baseName) throws IOException {
        // Walks the folder depth-first, recursing into subfolders and adding each file as one
        // entry. Each entry name is the file's absolute path with the baseName prefix cut off.
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                zipFolder(file, zip, baseName);
            } else {
                // Strip diacritics from filename.
                String normalizer = Normalizer.normalize(file.getAbsolutePath().substring(baseName.length()), Normalizer.Form.NFD);
                Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
                String name = pattern.matcher(normalizer).replaceAll("").replaceAll("[^\\p{ASCII}]", "");
                ZipEntry zipEntry = new ZipEntry(name);
                zip.putNextEntry(zipEntry);
                // The input is closed in finally so a failed copy does not leave the file open;
                // closeEntry is reached only after a full copy.
                FileInputStream in = new FileInputStream(file);
                try {
                    IOUtils.copy(in, zip);
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        }
    }
}
