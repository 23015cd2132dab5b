package net.torterex.selfservice.util;

import is.hugvit.bird.BirdDatabase;
import is.hugvit.bird.BirdException;
import is.hugvit.bird.BirdFile;
import is.hugvit.bird.WebContext;
import is.hugvit.image.ImageUtil;
import is.hugvit.io.ByteArrayOutputStreamEx;
import is.hugvit.util.UID;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class BirdUtil {

	/**
	 * Get a list of all custom files of a given file-type (extension).
	 * 
	 * @param context
	 * @param filetype
	 * @return
	 * @throws BirdException
	 */
	public static final List<String> getCustomFiles(WebContext context, String filetype) throws BirdException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			List<String> list = new ArrayList<String>();
			// The connection comes from the "bird.connection" context attribute and stays open;
			// only the statement is closed here.
			con = (Connection) context.getAttribute("bird.connection");
			// Only files in the folder page titled 'custom' are listed. Files with isprivate set
			// are excluded.
			String sql = "SELECT f.name,f.filename from bird_file f INNER JOIN bird_page p ON p.id = f.folder WHERE p.title = 'custom' AND f.filename LIKE ? AND f.isprivate IS NULL ORDER BY f.filename";
			stmt = con.prepareStatement(sql);
			// Matches by suffix, e.g. filetype "css" gives the pattern "%.css".
			String like = "%." + filetype;
			stmt.setString(1, like);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Each entry has the form "name/filename".
				String filename = rs.getString("name") + "/" + rs.getString("filename");
				list.add(filename);
			}
			rs.close();

			return list;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			try {
				// A failure while closing also surfaces as a BirdException.
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				throw new BirdException(ex);
			}
		}
	}

	/**
	 * Get a list of all files of a given file-type (extension).
	 * 
	 * @param context
	 * @param filetype
	 * @return
	 * @throws BirdException
	 */
	public static final List<String> getFiles(WebContext context, String filetype) throws BirdException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			List<String> list = new ArrayList<String>();
			con = (Connection) context.getAttribute("bird.connection");
			// Same as getCustomFiles, but across all folders.
			String sql = "SELECT name,filename from bird_file where filename LIKE ? AND isprivate IS NULL ORDER BY filename";
			stmt = con.prepareStatement(sql);
			String like = "%." + filetype;
			stmt.setString(1, like);

			rs = stmt.executeQuery();

			while (rs.next()) {
				String filename = rs.getString("name") + "/" + rs.getString("filename");
				list.add(filename);
			}
			rs.close();

			return list;
		} catch (SQLException ex) {
			throw new BirdException(ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				throw new BirdException(ex);
			}
		}
	}

	/**
	 * Create a BIRD file directly in the BIRD database, without linking it to a folder.
	 * 
	 * @param context
	 * @param in
	 * @param name
	 * @param filename
	 * @param isHidden
	 * @return
	 * @throws BirdException
	 */
	public static final String createFile(WebContext context, InputStream in, String name, String filename,
			boolean isHidden) throws BirdException {
		// A missing name is replaced by a generated UID, because the saved file is found again by
		// its name.
		if (name == null) {
			name = UID.getUID();
		}

		BirdDatabase db = context.getSession().getDatabase();
		BirdFile file = db.createFile();
		file.setBody(in);
		file.setEncoding("UTF-8");
		file.setFilename(filename);
		file.setPrivate(isHidden);
		file.setType("ATTACHMENT");
		file.setName(name);
		file.save();

		// The id is read back by name after saving. A null result is turned into an exception
		// rather than returned.
		BirdFile f = db.getFileByName(name);
		if (f != null) {
			return f.getID();
		} else {
			throw new BirdException("Could not retrieve the Id of the uploaded file");
		}
	}

	/**
	 * Get a reference to a BIRD file by its Id.
	 * 
	 * @param context
	 * @param fileId
	 * @return
	 * @throws BirdException
	 */
	public static final BirdFile getFile(WebContext context, String fileId) throws BirdException {
		BirdDatabase db = context.getSession().getDatabase();

		// Get a reference to the base file.
		BirdFile xFile = db.getFileByID(fileId);
		if (xFile != null) {
			// Return the most recent version of the file.
			return db.getFileByName(xFile.getName());
		} else {
			return null;
		}
	}

	/**
	 * Resize an image to a given width (pixels) and return image as byte array.
	 * 
	 * @param in
	 * @param pixels
	 * @return
	 * @throws IOException 
	 * @throws BirdException 
	 */
	public static final byte[] resizeImage(InputStream in, int pixels) throws IOException, BirdException {
		// Get image from stream.
		Image source = ImageUtil.getImage(in);
		// The stream must support mark/reset. Decoding consumes it, and the unscaled branch reads
		// the bytes again from the start.
		in.reset();
		int ww = ImageUtil.getWidth(source);
		// Guard against trying to process a non-image file.
		if (ww == -1) {
			throw new BirdException("The supplied file is not an image");
		}

		ByteArrayOutputStreamEx pout = new ByteArrayOutputStreamEx(2048);

		// Check whether the image needs resizing.
		if (ww > pixels) {
			Image dest = ImageUtil.scale(source, pixels);
			ImageUtil.saveImageJPG(dest, pout, 90);

			return pout.getBuffer();
		} else {
			// The array is sized from available(), so this branch expects the stream to report its
			// full remaining length.
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();

			return bytes;
		}
	}
}
