// Stand-in for the back office client library's FolderType: a folder ("internal case", form type 1045) under a case.
package net.torterex.gdf.data;

public class FolderType extends DocumentType {
}
