/*
 * Loads SQL text from a classpath resource named after the query, read as UTF-8. A missing
 * resource and a read failure both surface as SQLException, so callers handle one exception type.
 */
package net.torterex.selfservice.dalc.queries;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public class Queries
{
	public static String getQuery(String name) throws SQLException
	{
		InputStream is = null;
		
		try
		{
			// Without a leading slash the path resolves relative to this class's package; for
			// example "foo" loads foo.sql beside Queries.
			String path = name + ".sql";
			is = Queries.class.getResourceAsStream(path);
			
			if (is == null)
			    throw new SQLException("The query \"" + path + "\" was not found!");
			
			StringWriter writer = new StringWriter();
			IOUtils.copy(is, writer, "UTF-8");			
			return writer.toString();
		}
		catch (IOException ex)
		{
		    throw new SQLException(ex);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}
}
