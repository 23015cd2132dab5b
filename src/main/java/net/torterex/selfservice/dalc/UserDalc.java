/*
 * Reads and writes the self-service rows for companies, users, user roles, contacts, GoPro client
 * and company references, recovery tickets and two licence lookups, turning result rows into data
 * objects through their ResultSet constructors. Each public method takes a connection from
 * getConnection or startTransaction, binds parameters positionally, maps the rows, and closes its
 * statement and connection in a finally block. Company and user create and update, and contact
 * writes, run between startTransaction and commitTransaction and roll back on SQLException. The
 * address helpers join that open transaction through getTransactionConnection and leave the
 * connection to the caller. The single-user getters add role and contact data on the same
 * connection before it is closed.
 */
package net.torterex.selfservice.dalc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.torterex.selfservice.data.Address;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.RecoveryTicket;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.UserRole;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.data.gopro.GoProCompanyReference;
import net.torterex.selfservice.data.gopro.GoProContactReference;
import net.torterex.selfservice.data.gopro.GoProIndividualReference;
import net.torterex.selfservice.filters.UserFilter;

/**
 * Connection handling, the insert and update SQL builders, getQuery and the close helpers come
 * from BaseDalc; the public methods here keep one pattern of acquiring, binding, executing and
 * closing in finally, and a new method should close its statement and connection the same way.
 */
public class UserDalc extends BaseDalc
{
  /**
   * Table names used by more than one method, so that the insert and update paths for the same
   * table point at one name.
   */
  protected static final String TBL_CONTACTREF = "ss_contactreference";
  protected static final String TBL_INDIVIDUALREF = "ss_individualreference";
  protected static final String TBL_COMPANYREF = "ss_companyreference";
  protected static final String TBL_ADDRESSES = "ss_addresses";
  protected static final String TBL_RECOVERY = "ss_recoverytickets";

  /**
   * Runs once when the class is loaded, before any instance can call getQuery.
   */
  static 
  {    
    // Registers "users" under this class's simple name in the shared queryPathMap; getCompanies
    // reads its SQL through getQuery rather than from an inline string.
    queryPathMap.put(UserDalc.class.getSimpleName(), "users");
  }

  public UserDalc()
  {
    
  }

  //companies
  public Company getCompany(String companyId) throws SQLException
  {
    // Returns the company with the given id, or null when no row matches; deleted companies are
    // returned too, because the query does not filter on is_deleted.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Company co = null;

    // The LEFT OUTER JOIN keeps companies that have no address row, with null address columns, and
    // the correlated subquery counts every ss_contacts row for the company, deleted or unconfirmed
    // ones included.
    String sql = "SELECT c.company_id, c.name, c.is_deleted, c.created, c.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country, "+
                 "(SELECT COUNT(co.contact_id) FROM ss_contacts co " +
                  " WHERE co.company_id = c.company_id) AS contacts "+
                 "FROM ss_companies c LEFT OUTER JOIN ss_addresses a " +
                 "ON a.reference_id = c.company_id "+
                 "WHERE c.company_id = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, companyId);
      rs = stmt.executeQuery();

      // Only the first row is read, so if more than one address row shared this company id, the
      // rest would be ignored.
      if(rs.next())
      {
        co = new Company(rs);
        // The count is set separately because it comes from the "contacts" alias of the subquery
        // and not from the company columns.
        co.setContactCount(rs.getInt("contacts"));
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return co;
  }

  public void createCompany(Company com) throws SQLException
  {
    // Inserts the company row and, when present, its address, as one transaction, so a failing
    // address insert also undoes the company insert.
    Connection con = null;
    PreparedStatement stmt = null;

    // Column order here must match the bind indexes below, 1 to 5; reordering one without the
    // other writes values into the wrong columns.
    String[] cols = new String[]{"company_id","name","is_deleted","created","modified"};

    String sql = createInsertSQL("ss_companies", cols);

    try
    {
      // Opens the transaction that createAddress joins through getTransactionConnection; the
      // address is written on that transaction before commitTransaction is reached.
      con = startTransaction();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, com.getId());
      stmt.setString(2, com.getName());
      // Booleans are stored as 1 or 0, the same encoding the read queries in this class test for
      // with "is_deleted = 0".
      stmt.setInt(3, com.isDeleted() ? 1 : 0);
      // getDateCreated and getDateModified are epoch milliseconds, wrapped in java.sql.Timestamp
      // for the column.
      stmt.setTimestamp(4, new Timestamp(com.getDateCreated()));
      stmt.setTimestamp(5, new Timestamp(com.getDateModified()));
      stmt.executeUpdate();

      if(com.getAddress() != null)
        this.createAddress(com.getId(), com.getAddress());

      this.commitTransaction();
    }
    catch(SQLException ex)
    {
      // con is still null if startTransaction itself threw, so the rollback is skipped in that
      // case and the original exception is rethrown.
      if (con != null)
        con.rollback();
      // Rethrowing after the rollback keeps the caller aware of the failure; the finally block
      // still closes the statement and connection.
      throw ex;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public void updateCompany(Company com) throws SQLException
  {
    Connection con = null;
    PreparedStatement stmt = null;

    // The id is listed last and bound at index 4, so the column order here and the indexes below
    // must stay in step.
    String[] cols = new String[]{"name","is_deleted","modified","company_id"};

    String sql = createUpdateSQL("ss_companies", cols);

    try
    {
      con = startTransaction();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, com.getName());
      stmt.setInt(2, com.isDeleted() ? 1 : 0);
      stmt.setTimestamp(3, new Timestamp(com.getDateModified()));
      stmt.setString(4, com.getId());
      stmt.executeUpdate();

      // The address goes through updateAddress on the same transaction; a null address leaves the
      // stored address as it is.
      if(com.getAddress() != null)
        this.updateAddress(com.getId(), com.getAddress());

      this.commitTransaction();
    }
    catch(SQLException ex)
    {
      if (con != null)
        con.rollback();
      throw ex;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public List<Company> getCompanies() throws SQLException
  {
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<Company> list = new ArrayList<Company>();
    // The SQL text comes from getQuery under the path registered in the static block, so whatever
    // it returns must still yield a "contacts" column for the count read below.
    String sql = getQuery("getCompanies");

    try
    {
      con = getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      Company comp;
      while(rs.next())
      {
        comp = new Company(rs);
        comp.setContactCount(rs.getInt("contacts"));
        list.add(comp);
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  public List<Company> getCompaniesWithContacts() throws SQLException
  {
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<Company> list = new ArrayList<Company>();

    // DISTINCT is needed because the INNER JOIN on ss_contacts yields one row per qualifying
    // contact; a company with three confirmed, non-deleted contacts would otherwise appear three
    // times.
    String sql = "SELECT DISTINCT c.company_id, "+
                 " c.name, c.is_deleted, c.created, c.modified, "+
                 "a.streetname, a.city, a.postcode, a.state, "+
                 "a.country FROM ss_companies c "+
                 "INNER JOIN ss_contacts con ON con.company_id = c.company_id "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = c.company_id "+
                 "WHERE c.is_deleted = 0 AND con.is_deleted = 0 AND con.is_confirmed = 1 "+
                 "ORDER BY c.name";

    try
    {
      con = getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);

      // No contact count is set here, since this query has no "contacts" column.
      while(rs.next())
        list.add(new Company(rs));

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  public List<Company> getCompaniesByIds(Set<String> companyIds) throws SQLException
  {
    // Returns the non-deleted companies whose ids are in the set, ordered by name, each with its
    // contact count.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Company> list = new ArrayList<Company>();
    List<FilterParam> paramList = new ArrayList<FilterParam>();

    // Returning early on an empty set matters: the loop below would add no condition and the SQL
    // would end in an empty "AND ()" group.
    if(companyIds.size() == 0)
      return list;

    String sql = "SELECT c.company_id, "+
                 " c.name, c.is_deleted, c.created, c.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country, "+
                 "(SELECT COUNT(co.contact_id) FROM ss_contacts co  WHERE co.company_id = c.company_id) AS contacts "+
                 "FROM ss_companies c "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = c.company_id "+
                 "WHERE c.is_deleted = 0"+
                 " AND (";

    // Builds one placeholder per id, joined by OR, and records the matching parameter in the same
    // pass so indexes line up; for three ids the group reads "c.company_id = ? OR c.company_id = ?
    // OR c.company_id = ?".
    Iterator<String> it = companyIds.iterator();
    int counter = 0;
    while(it.hasNext())
    {
      if(counter > 0)
        sql += " OR ";

      sql += "c.company_id = ?";
      paramList.add(new FilterParam(Types.VARCHAR, it.next()));

      counter++;
    }

    // Closes the OR group opened in the base SQL before the ORDER BY is appended.
    sql += ") ORDER BY c.name";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);

      int paramCounter = 1;
      for(FilterParam param : paramList)
      {
        // Parameters are bound in the order they were added, starting at index 1, with the VARCHAR
        // type recorded in each FilterParam.
        stmt.setObject(paramCounter, param.getValue(), param.getDataType());
        paramCounter++;
      }

      rs = stmt.executeQuery();
      Company comp;
      while(rs.next())
      {
        comp = new Company(rs);
        comp.setContactCount(rs.getInt("contacts"));
        list.add(comp);
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  public List<Company> getCompaniesByOrganization(String organizationId) throws SQLException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Company> list = new ArrayList<Company>();

    // The INNER JOIN on ss_companyreference limits the result to companies referenced by the
    // organization; the reference's own is_deleted flag is not checked, only the company's.
    String sql = "SELECT c.company_id, "+
                " c.name,c.is_deleted, c.created, c.modified,"+
                "a.streetname, a.city, a.postcode, a.state, a.country, "+
                "(SELECT COUNT(co.contact_id) FROM ss_contacts co  WHERE co.company_id = c.company_id) AS contacts "+
                "FROM ss_companies c "+
                "LEFT OUTER JOIN ss_addresses a ON a.reference_id = c.company_id "+
                "INNER JOIN ss_companyreference r ON r.company_id = c.company_id "+
                "WHERE r.organization_id = ? "+
                "AND c.is_deleted = 0 ORDER BY c.name";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, organizationId);
      rs = stmt.executeQuery();
      Company comp;
      while(rs.next())
      {
        comp = new Company(rs);
        comp.setContactCount(rs.getInt("contacts"));
        list.add(comp);
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  //users
  public void createUser(User user) throws SQLException
  {
    // Inserts the user, its address and its role mappings in one transaction; a failure at any
    // step rolls back everything written before it.
    Connection con = null;
    PreparedStatement stmt = null;

    // Seventeen columns, bound at indexes 1 to 17 below in the same order.
    String[] cols = new String[]{"user_id","username","fullname","password",
                  "email","idnumber","certificate","homephone","mobilephone",
                  "communication","profileimage","lang","is_readonly","is_verified","is_deleted","created","modified"};

    String sql = createInsertSQL("ss_users", cols);

    try
    {
      con = startTransaction();

      stmt = con.prepareStatement(sql);
      stmt.setString(1, user.getId());
      stmt.setString(2, user.getUsername());
      stmt.setString(3, user.getFullname());
      stmt.setString(4, user.getPassword());
      stmt.setString(5, user.getEmail());
      stmt.setString(6, user.getIdNumber());
      // The certificate is written as raw bytes.
      stmt.setBytes(7, user.getCertificate());
      stmt.setString(8, user.getHomephoneNumber());
      stmt.setString(9, user.getMobilephoneNumber());
      // The communication setting is stored as the text of its toString value.
      stmt.setString(10, user.getCommunication().toString());
      stmt.setString(11, user.getProfileImage());
      stmt.setString(12, user.getLocale());
      stmt.setInt(13, user.isReadOnlyRestricted() ? 1 : 0);
      stmt.setInt(14, user.isVerified() ? 1 : 0);
      stmt.setInt(15, user.isDeleted() ? 1 : 0);
      stmt.setTimestamp(16, new Timestamp(user.getDateCreated()));
      stmt.setTimestamp(17, new Timestamp(user.getDateModified()));
      stmt.executeUpdate();

      if(user.getAddress() != null)
        this.createAddress(user.getId(), user.getAddress());

      // Each assigned role gets one ss_userrolemap row linking the user id to the role id; with no
      // roles, no mapping rows are written.
      if(user.getUserRoles().size() > 0)
      {
        sql = createInsertSQL("ss_userrolemap", new String[]{"user_id", "role_id"});
        for(UserRole role : user.getUserRoles())
        {
          // The previous statement, first the user insert and then each earlier role insert, is
          // closed before a new one is prepared; the last one is closed in finally.
          closeStatement(stmt);
          stmt = con.prepareStatement(sql);
          stmt.setString(1, user.getId());
          stmt.setString(2, role.getId());
          stmt.executeUpdate();
        }
      }

      this.commitTransaction();
    }
    catch(SQLException ex)
    {
      // Rolling back undoes the user row, the address and any mapping rows already inserted in
      // this transaction.
      if (con != null)
        con.rollback();
      throw ex;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public User getUser(String userId) throws SQLException
  {
    // Looks up a user by id, including deleted ones, and returns null when none matches; a found
    // user gets its roles and contact list filled before return.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    User user = null;

    // The same user column list, with the joined address columns, is repeated in each user query
    // here; User is built from the row by its ResultSet constructor, so the lists are kept
    // identical.
    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id " +
                 "WHERE u.user_id = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, userId);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        user = new User(rs);
      }

      // The result set is closed before the helpers run further queries on the same connection.
      rs.close();
      // Role and contact data are loaded only for a found user; with no match, null is returned
      // without extra queries.
      if(user != null)
      {
        // Both helpers use this open connection and close only their own statements, so they must
        // run before the finally block closes con.
        this.assignUserRoleData(con, user);
        this.assignContactData(con, user);
      }
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return user;
  }

  public User getUserByIdNumber(String idNumber) throws SQLException
  {
    // Same as getUser but matched on idnumber; deleted users are not excluded, and if several rows
    // match only the first is returned.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    User user = null;

    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id " +
                 "WHERE u.idnumber = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, idNumber);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        user = new User(rs);
      }

      rs.close();
      if(user != null)
      {
        this.assignUserRoleData(con, user);
        this.assignContactData(con, user);
      }
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return user;
  }

  public User getUserByEmail(String email, boolean isDeleted) throws SQLException
  {
    // Matches on email and on the deleted flag: passing true finds only deleted accounts, false
    // only active ones.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    User user = null;

    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id " +
                 "WHERE u.email = ? AND u.is_deleted = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, email);
      // The flag is bound as 1 or 0 to match how is_deleted is stored.
      stmt.setInt(2, isDeleted ? 1 : 0);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        user = new User(rs);
      }
      
      rs.close();
      if(user != null)
      {
        this.assignUserRoleData(con, user);
        this.assignContactData(con, user);
      }
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return user;
  }

  public User getUserByUsername(String username, boolean isDeleted) throws SQLException
  {
    // Matches on username and the deleted flag in the same way as getUserByEmail, then loads roles
    // and contacts.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    User user = null;

    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id " +
                 "WHERE u.username = ? AND u.is_deleted = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, username);
      stmt.setInt(2, isDeleted ? 1 : 0);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        user = new User(rs);
      }

      rs.close();
      if(user != null)
      {
        this.assignUserRoleData(con, user);
        this.assignContactData(con, user);
      }
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return user;
  }

  public User getUserByGoProClientReferenceId(String refId) throws SQLException
  {
    // Finds the active user that owns an individual or contact reference with the given GoPro id.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    User user = null;

    // Both reference tables are LEFT OUTER JOINed so a user matches through either one; the WHERE
    // clause then keeps rows where at least one of the two gopro_id values equals the id.
    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id " +
                 "LEFT OUTER JOIN ss_contactreference r ON r.user_id = u.user_id " +
                 "LEFT OUTER JOIN ss_individualreference i ON i.user_id = u.user_id " +
                 "WHERE (r.gopro_id = ? OR i.gopro_id = ?) AND u.is_deleted = 0";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      // The same id is bound twice because it appears in both halves of the OR condition.
      stmt.setString(1, refId);
      stmt.setString(2, refId);
      rs = stmt.executeQuery();

      // A user with several matching references produces several rows; only the first is turned
      // into a User.
      if(rs.next())
      {
        user = new User(rs);
      }

      rs.close();
      if(user != null)
      {
        this.assignUserRoleData(con, user);
        this.assignContactData(con, user);
      }
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return user;
  }

  public void createUserRole(UserRole role) throws SQLException
  {
    // Inserts one role row on a plain connection, with no transaction of its own.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"role_id","rolename","description","is_deleted", "created","modified"};

    String sql = createInsertSQL("ss_userroles", cols);

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, role.getId());
      // The role's subject is what is stored in the rolename column.
      stmt.setString(2, role.getSubject());
      stmt.setString(3, role.getDescription());
      stmt.setInt(4, role.isDeleted() ? 1 : 0);
      stmt.setTimestamp(5, new Timestamp(role.getDateCreated()));
      stmt.setTimestamp(6, new Timestamp(role.getDateModified()));
      stmt.executeUpdate();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public List<UserRole> getUserRoles() throws SQLException
  {
    // Returns all roles, deleted ones included, sorted by rolename.
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<UserRole> list = new ArrayList<UserRole>();

    String sql = "SELECT r.role_id, r.rolename, r.description,r.is_deleted, "+
                 "r.created, r.modified "+
                 "FROM ss_userroles r ORDER BY r.rolename";
    try
    {
      con = getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);

      while(rs.next())
      {
        list.add(new UserRole(rs));
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  public void updateUser(User user) throws SQLException
  {
    // Updates the user row and its address, then brings the role mapping table in line with the
    // user's current role list, all in one transaction.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // username and created are not in this list, so updateUser leaves them unchanged; user_id is
    // last and bound at index 15 as the key.
    String[] cols = new String[]{"fullname","password","email","idnumber","certificate",
                "homephone","mobilephone","communication","profileimage","lang",
                  "is_readonly","is_verified","is_deleted","modified","user_id"};

    String sql = createUpdateSQL("ss_users", cols);

    try
    {
      con = startTransaction();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, user.getFullname());
      stmt.setString(2, user.getPassword());
      stmt.setString(3, user.getEmail());
      stmt.setString(4, user.getIdNumber());
      stmt.setBytes(5, user.getCertificate());
      stmt.setString(6, user.getHomephoneNumber());
      stmt.setString(7, user.getMobilephoneNumber());
      stmt.setString(8, user.getCommunication().toString());
      stmt.setString(9, user.getProfileImage());
      stmt.setString(10, user.getLocale());
      stmt.setInt(11, user.isReadOnlyRestricted() ? 1 : 0);
      stmt.setInt(12, user.isVerified() ? 1: 0);
      stmt.setInt(13, user.isDeleted() ? 1 : 0);
      stmt.setTimestamp(14, new Timestamp(user.getDateModified()));
      stmt.setString(15, user.getId());
      stmt.executeUpdate();

      // A null address leaves the stored address untouched.
      if(user.getAddress() != null)
        updateAddress(user.getId(), user.getAddress());

      // Holds the role ids currently mapped in the database; after the loop below it holds only
      // those the user no longer has.
      List<String> dbRoles = new ArrayList<String>();

      //get roles currently mapped to the user
      sql = "SELECT r.role_id FROM ss_userrolemap r WHERE r.user_id=?";
      // The update statement is closed before the same variable is reused for the role query.
      closeStatement(stmt);
      stmt = con.prepareStatement(sql);
      stmt.setString(1, user.getId());
      rs = stmt.executeQuery();
      while(rs.next())
      {
        dbRoles.add(rs.getString("role_id"));
      }
      rs.close();

      for(UserRole role: user.getUserRoles())
      {
        // A role already mapped needs no insert; removing it from dbRoles marks it as kept. For
        // database roles {A, B} and user roles {B, C}: B is kept, C is inserted, and A remains in
        // the list to be deleted.
        if(dbRoles.contains(role.getId()))
        {
          // remove is given the role id string, so it removes that element and not a position.
          dbRoles.remove(role.getId());
        }
        else
        {
          //map newly assigned role
          sql = createInsertSQL("ss_userrolemap", new String[]{"user_id", "role_id"});
          closeStatement(stmt);
          stmt = con.prepareStatement(sql);
          stmt.setString(1, user.getId());
          stmt.setString(2, role.getId());
          stmt.executeUpdate();
        }
      }

      //remove deleted roles
      for(String roleId : dbRoles)
      {
        // Deletes each mapping left in dbRoles, one statement per role id, on the same
        // transaction.
        sql = "DELETE FROM ss_userrolemap WHERE user_id = ? AND role_id =?";
        closeStatement(stmt);
        stmt = con.prepareStatement(sql);
        stmt.setString(1, user.getId());
        stmt.setString(2, roleId);
        stmt.executeUpdate();
      }

      // The row update, address update, role inserts and role deletions become visible together on
      // commit.
      this.commitTransaction();
    }
    catch(SQLException ex)
    {
      if (con != null)
        con.rollback();
      throw ex;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public void updateUserRole(UserRole role) throws SQLException
  {
    // Updates one role row on a plain connection; role_id is the last column and is bound at index
    // 5 as the key.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"rolename","description","is_deleted","modified","role_id"};

    String sql = createUpdateSQL("ss_userroles", cols);

    try
    {
      con = getConnection();

      stmt = con.prepareStatement(sql);
      stmt.setString(1, role.getSubject());
      stmt.setString(2, role.getDescription());
      stmt.setInt(3, role.isDeleted() ? 1 : 0);
      stmt.setTimestamp(4, new Timestamp(role.getDateModified()));
      stmt.setString(5, role.getId());
      stmt.executeUpdate();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public List<User> getContacts(String companyId, boolean confirmedOnly) throws SQLException
  {
    // Returns one User per non-deleted contact row of the company, for users who are not deleted,
    // ordered by full name, each carrying the matching contact in its contact list.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<User> list = new ArrayList<User>();

    // The contact columns that share names with user columns are aliased (cmail, cc, cm), so
    // reading them by label does not return the user's email, created or modified values; assignee
    // is the full name of the assigning user.
    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country, "+
                 "co.contact_id, co.company_id, co.email AS cmail, "+
                 "co.assignedby_id, (SELECT fullname from ss_users WHERE user_id = co.assignedby_id) AS assignee,"+
                 " co.is_manager, co.is_confirmed, co.created AS cc, co.modified AS cm "+
                 "FROM ss_users u "+
                 "INNER JOIN ss_contacts co ON co.user_id = u.user_id "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id "+
                 "WHERE co.company_id = ? AND co.is_deleted = 0 ";

    // With confirmedOnly false, unconfirmed contacts are returned as well.
    if(confirmedOnly)
      sql += " AND co.is_confirmed = 1 ";

    // Appended after the optional condition so the ORDER BY stays last.
    sql += " AND u.is_deleted = 0 ORDER BY u.fullname";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, companyId);
      rs = stmt.executeQuery();
      Contact ct;
      while(rs.next())
      {
        // The user part is read from the same row; the contact is then assembled field by field
        // from the aliased columns.
        User user = new User(rs);

        ct = new Contact();
        ct.setId(rs.getString("contact_id"));
        ct.setCompanyId(rs.getString("company_id"));
        ct.setAssignedById(rs.getString("assignedby_id"));
        ct.setAssignedByName(rs.getString("assignee"));
        ct.setManager(rs.getInt("is_manager") == 1);
        ct.setEmail(rs.getString("cmail"));
        // The query excludes deleted contact rows, so the flag is set to false rather than read.
        ct.setDeleted(false);
        ct.setConfirmed(rs.getInt("is_confirmed") == 1);
        // Timestamps are turned back into epoch milliseconds with getTime.
        ct.setDateCreated(rs.getTimestamp("cc").getTime());
        ct.setDateModified(rs.getTimestamp("cm").getTime());

        // Only the contact for this company is added; the user's other contacts are not loaded
        // here.
        user.getContactList().add(ct);
        list.add(user);
      }
      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return list;
  }

  public void createGoProClientReference(GoProClientBaseReference ref) throws SQLException
  {
    // Writes an individual or contact reference to its own table; the two tables share seven
    // columns and the contact table adds contact_id.
    Connection con = null;
    PreparedStatement stmt = null;
    String[] colsIndividual = new String[]{"reference_id","user_id","organization_id","gopro_id","is_deleted","created","modified"};
    String[] colsContact = new String[]{"reference_id","user_id","organization_id","gopro_id","is_deleted","created","modified","contact_id"};
    String sql = null;

    // The table is chosen by the reference's runtime type, and any other subclass throws
    // IllegalArgumentException before a connection is opened.
    if(ref instanceof GoProIndividualReference)
      sql = createInsertSQL(TBL_INDIVIDUALREF, colsIndividual);
    else if (ref instanceof GoProContactReference)
      sql = createInsertSQL(TBL_CONTACTREF, colsContact);
    else
      throw new IllegalArgumentException("Unsupported reference: "+ref.getClass().getName());

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      // Indexes 1 to 7 are the same for both tables and follow the shared column order.
      stmt.setString(1, ref.getId());
      stmt.setString(2, ref.getUserId());
      stmt.setString(3, ref.getOrganizationId());
      stmt.setString(4, ref.getGoproId());
      stmt.setInt(5, ref.isDeleted() ? 1 : 0);
      stmt.setTimestamp(6, new Timestamp(ref.getDateCreated()));
      stmt.setTimestamp(7, new Timestamp(ref.getDateModified()));

      // Index 8 exists only in the contact insert, so it is bound only for a contact reference.
      if (ref instanceof GoProContactReference)
        stmt.setString(8, ((GoProContactReference)ref).getContactId());

      stmt.executeUpdate();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }
  
  public void createGoProCompanyReference(GoProCompanyReference ref) throws SQLException
  {
    // Inserts one company reference row linking a company to an organization and a GoPro company
    // id.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"reference_id","company_id","organization_id","gopro_company_id","is_deleted","created","modified"};

    String sql = createInsertSQL(TBL_COMPANYREF, cols);

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, ref.getId());
      stmt.setString(2, ref.getCompanyId());
      stmt.setString(3, ref.getOrganizationId());
      stmt.setString(4, ref.getGoproCompanyId());
      stmt.setInt(5, ref.isDeleted() ? 1 : 0);
      stmt.setTimestamp(6, new Timestamp(ref.getDateCreated()));
      stmt.setTimestamp(7, new Timestamp(ref.getDateModified()));

      stmt.executeUpdate();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public List<GoProClientBaseReference> getClientReferences(String userId) throws SQLException
  {
    // Returns the non-deleted individual and contact references of one user as a single list of
    // their shared base type.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<GoProClientBaseReference> list = new ArrayList<GoProClientBaseReference>();

    // The UNION needs matching columns, so individual rows supply an empty contact_id, and each
    // half adds a literal clienttype that tells which subclass to build; UNION also drops
    // identical rows.
    String sql = "SELECT reference_id, user_id, '' AS contact_id, gopro_id, organization_id, is_deleted, created, modified, 'individual' AS clienttype "+
                "FROM ss_individualreference WHERE user_id = ? AND is_deleted = 0 "+
                "UNION "+
                "SELECT reference_id, user_id, contact_id, gopro_id, organization_id, is_deleted, created, modified, 'contact' AS clienttype "+
                "FROM ss_contactreference WHERE user_id = ? AND is_deleted = 0";
    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      // The user id is bound once for each half of the UNION.
      stmt.setString(1, userId);
      stmt.setString(2, userId);
      rs = stmt.executeQuery();
      String clientType;

      while(rs.next())
      {
        clientType = rs.getString("clienttype");
        // The literal from the query picks the subclass; a row with any other clienttype would be
        // skipped.
        if("individual".equals(clientType))
          list.add(new GoProIndividualReference(rs));
        else if ("contact".equals(clientType))
          list.add(new GoProContactReference(rs));
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  public List<GoProCompanyReference> getCompanyReferences(String companyId) throws SQLException
  {
    // Returns the company's non-deleted GoPro company references, in no specified order.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<GoProCompanyReference> list = new ArrayList<GoProCompanyReference>();

    String sql = "SELECT r.reference_id, r.company_id, r.organization_id, r.gopro_company_id, "+
                 "r.is_deleted, r.created, r.modified FROM ss_companyreference r WHERE r.company_id = ? "+
                 "AND r.is_deleted = 0";
    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, companyId);
      rs = stmt.executeQuery();
      GoProCompanyReference ref;
      while(rs.next())
      {
        ref = new GoProCompanyReference(rs);
        list.add(ref);
      }
      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return list;
  }

  public List<User> getUsers(List<String> userIds) throws SQLException
  {
    // Returns the users with the given ids, with no deleted filter; unlike the single-user
    // getters, no role or contact data is loaded.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<User> list = new ArrayList<User>();

    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id "+
                 "WHERE u.user_id = ?";

    // One placeholder is already in the base SQL, so size minus one more are appended; for three
    // ids the clause reads "u.user_id = ? OR u.user_id = ? OR u.user_id = ?".
    if(userIds.size() > 1)
    {
      for(int i=1; i<userIds.size(); i++)
      {
        sql += " OR u.user_id = ? ";
      }
    }

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      // The ids are bound in list order, from index 1.
      for(int i=0; i<userIds.size(); i++)
      {
        stmt.setString(i+1, userIds.get(i));
      }

      rs = stmt.executeQuery();
      while(rs.next())
      {
        list.add(new User(rs));
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return list;
  }

  public List<User> getUsers(UserFilter filter) throws SQLException
  {
    // Builds a user query from the filter: an optional role join, then either a text search or a
    // first-letter match, then optional verified and client status conditions, ordered by full
    // name.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<User> list = new ArrayList<User>();

    String sql = "SELECT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id ";

    // Collects the parameters in the order their placeholders are appended, so the binding loop
    // can walk the list with one running index.
    List<FilterParam> paramList = new ArrayList<FilterParam>();

    //filter by role
    if(filter.getRoleId() != null)
    {
      // The role join carries its own WHERE, so it has to be appended before any other condition.
      sql += " INNER JOIN ss_userrolemap r ON r.user_id = u.user_id WHERE r.role_id = ?";
      paramList.add(new FilterParam(Types.VARCHAR, filter.getRoleId()));
    }

    //search
    if(filter.getSearchString() != null)
    {
      // Whether to write WHERE or AND is decided by whether a parameter has been added yet; this
      // holds because each earlier clause adds at least one parameter.
      if(paramList.size() > 0)
        sql += " AND ";
      else
        sql += " WHERE ";

      // Matches the search text, case-insensitively, against username, full name, email and four
      // address fields; users without an address can still match on the user fields.
      sql += "(lower(u.username) LIKE ? OR lower(u.fullname) LIKE ? OR lower(u.email) LIKE ? OR "+
             "lower(a.streetname) LIKE ? OR lower(a.city) LIKE ? or lower(a.state) LIKE ? OR lower(a.country) LIKE ?)";

      // Must equal the number of "?" placeholders in the clause above; each gets the same pattern,
      // so a search for "Ann" binds "%ann%" seven times.
      int conditionCount = 7;
      for(int i=0; i<conditionCount; i++)
        paramList.add(new FilterParam(Types.VARCHAR, "%"+filter.getSearchString().toLowerCase()+"%"));
    }
    else if(filter.getLetterStartsWith() != null)
    {
      if(paramList.size() > 0)
        sql += " AND ";
      else
        sql += " WHERE ";

      // The letter match is used only when there is no search string; a letter B binds "b%", so it
      // matches full names starting with b or B.
      sql += "( lower(u.fullname) LIKE ? )";
      paramList.add(new FilterParam(Types.VARCHAR, filter.getLetterStartsWith().toString().toLowerCase()+"%"));
    }

    //verified status
    if(!filter.getVerifiedStatus().equals(UserFilter.VerifiedStatus.ALL))
    {
      if(paramList.size() > 0)
        sql += " AND ";
      else
        sql += " WHERE ";

      sql += "(u.is_verified = ?)";
      // VERIFIED binds 1; any other status that is not ALL binds 0.
      paramList.add(new FilterParam(Types.INTEGER, filter.getVerifiedStatus().equals(UserFilter.VerifiedStatus.VERIFIED) ? 1 : 0));
    }

    //client status
    if(!filter.getClientStatus().equals(UserFilter.ClientStatus.ALL))
    {
      // This clause adds no parameter, so if a parameterised clause were appended after it, the
      // size test would still choose WHERE and the SQL would break; it is therefore kept last.
      if(paramList.size() > 0)
        sql += " AND ";
      else
        sql += " WHERE ";

      // CONTACT keeps users with at least one confirmed, non-deleted contact row; INDIVIDUAL keeps
      // users with no non-deleted contact row, confirmed or not.
      if(filter.getClientStatus().equals(UserFilter.ClientStatus.CONTACT))
        sql += "(u.user_id IN ( SELECT cl.user_id FROM ss_contacts cl WHERE cl.user_id = u.user_id AND cl.is_deleted = 0 AND cl.is_confirmed = 1) )";
      else if(filter.getClientStatus().equals(UserFilter.ClientStatus.INDIVIDUAL))
        sql += "(u.user_id NOT IN ( SELECT cl.user_id FROM ss_contacts cl WHERE cl.user_id = u.user_id AND cl.is_deleted = 0 ) )";
    }

    sql += " ORDER BY u.fullname ASC";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);

      int paramCounter = 1;
      for(FilterParam param : paramList)
      {
        // A TIMESTAMP parameter holds epoch milliseconds as a Long and is wrapped in a Timestamp
        // before binding; other types are bound as stored.
        if(param.getDataType() == Types.TIMESTAMP)
        {
          Long stamp = (Long)param.getValue();
          stmt.setObject(paramCounter, new Timestamp(stamp), param.getDataType());
        }
        else
        {
          stmt.setObject(paramCounter, param.getValue(), param.getDataType());
        }
        paramCounter++;
      }

      rs = stmt.executeQuery();
      while(rs.next())
      {
        list.add(new User(rs));
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    
    return list;
  }

  protected void createAddress(String referenceId, Address address) throws SQLException
  {
    // Inserts the address row keyed by the owner's id, which can be a user or a company id.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"reference_id","streetname","city","postcode","state","country"};
    String sql = createInsertSQL(TBL_ADDRESSES, cols);
    try
    {
      // In this class it is called only from createCompany and createUser after startTransaction,
      // and it takes the transaction's connection so the insert is committed or rolled back with
      // the owner's row.
      con = getTransactionConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, referenceId);
      stmt.setString(2, address.getStreetName());
      stmt.setString(3, address.getCity());
      stmt.setString(4, address.getPostcode());
      stmt.setString(5, address.getState());
      stmt.setString(6, address.getCountry());
      stmt.executeUpdate();
    }
    catch(SQLException ex)
    {
      throw ex;
    }
    finally
    {
      // Only the statement is closed; the connection belongs to the caller, which commits and
      // closes it.
      closeStatement(stmt);
    }
  }

  protected void updateAddress(String referenceId, Address address) throws SQLException
  {
    // Rewrites the address columns of the row with this reference id; reference_id is last and
    // bound at index 6 as the key.
    Connection con = null;
    PreparedStatement stmt = null;
    String[] cols = new String[]{"streetname","city","postcode","state","country","reference_id"};
    String sql = createUpdateSQL(TBL_ADDRESSES, cols);

    try
    {
     // In this class it is called only from updateCompany and updateUser inside their
     // transactions, so the change shares their commit or rollback.
     con = getTransactionConnection();
     stmt = con.prepareStatement(sql);
     stmt.setString(1, address.getStreetName());
     stmt.setString(2, address.getCity());
     stmt.setString(3, address.getPostcode());
     stmt.setString(4, address.getState());
     stmt.setString(5, address.getCountry());
     stmt.setString(6, referenceId);
     stmt.executeUpdate();
    }
    catch(SQLException ex)
    {
      throw ex;
    }
    finally
    {
      // As in createAddress, the connection is left open for the calling transaction.
      closeStatement(stmt);
    }
  }

  public void updateGoProClientReference(GoProClientBaseReference ref) throws SQLException
  {
    // Updates the GoPro id, deleted flag and modified time of a client reference, keyed by
    // reference_id.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"gopro_id","is_deleted","modified","reference_id"};
    // An individual reference goes to the individual table; every other subclass is written to the
    // contact table.
    String table = ref instanceof GoProIndividualReference ? TBL_INDIVIDUALREF : TBL_CONTACTREF;
    String sql = createUpdateSQL(table, cols);
   
   try
    {
     con = getConnection();
     stmt = con.prepareStatement(sql);
     stmt.setString(1, ref.getGoproId());
     stmt.setInt(2, ref.isDeleted() ? 1 : 0);
     stmt.setTimestamp(3, new Timestamp(ref.getDateModified()));
     stmt.setString(4, ref.getId());
     stmt.executeUpdate();
    }
    finally
    {
      this.closeStatement(stmt);
      this.closeConnection(con);
    }
  }

  public void updateGoProCompanyReference(GoProCompanyReference ref) throws SQLException
  {
    // Updates the GoPro company id, deleted flag and modified time of a company reference, keyed
    // by reference_id.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"gopro_company_id","is_deleted","modified","reference_id"};
    String sql = createUpdateSQL(TBL_COMPANYREF, cols);

   try
    {
     con = getConnection();
     stmt = con.prepareStatement(sql);
     stmt.setString(1, ref.getGoproCompanyId());
     stmt.setInt(2, ref.isDeleted() ? 1 : 0);
     stmt.setTimestamp(3, new Timestamp(ref.getDateModified()));
     stmt.setString(4, ref.getId());
     stmt.executeUpdate();
    }
    finally
    {
      this.closeStatement(stmt);
      this.closeConnection(con);
    }
  }

  public List<Company> searchCompanies(String keyword) throws SQLException
  {
    // Case-insensitive substring search on company name over non-deleted companies, ordered by
    // name; no contact count is read.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Company> list = new ArrayList<Company>();

    String sql = "SELECT c.company_id, "+
                 " c.name, c.is_deleted, c.created, c.modified,a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_companies c "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = c.company_id "+
                 "WHERE c.is_deleted = 0 AND lower(c.name) LIKE ? ORDER BY c.name";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      // The keyword is lower-cased and wrapped in wildcards, so "ab" binds "%ab%" and matches
      // names containing ab in any case.
      stmt.setString(1, "%"+keyword.toLowerCase()+"%");
      rs = stmt.executeQuery();
      Company com;
      while(rs.next())
      {
        com = new Company(rs);
        list.add(com);
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
    return list;
  }

  public Company getCompanyByName(String companyName) throws SQLException
  {
    // Exact, case-as-stored match on name, deleted companies included; returns null when no row
    // matches.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Company co = null;

    String sql = "SELECT c.company_id, c.name,c.is_deleted, c.created, c.modified,"+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_companies c LEFT OUTER JOIN ss_addresses a " +
                 "ON a.reference_id = c.company_id "+
                 "WHERE c.name = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, companyName);
      rs = stmt.executeQuery();

      // If several companies share the name, only the first row returned is used.
      if(rs.next())
      {
        co = new Company(rs);
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return co;
  }

  public void createRecoveryTicket(RecoveryTicket ticket) throws SQLException
  {
    // Inserts a recovery ticket row on a plain connection.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = new String[]{"ticket_id","user_id","request_ip","expires",
                   "is_used","is_deleted", "created","modified"};

    String sql = createInsertSQL(TBL_RECOVERY, cols);

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, ticket.getId());
      stmt.setString(2, ticket.getUserId());
      stmt.setString(3, ticket.getRequestIp());
      // The expiry is stored from epoch milliseconds, like the created and modified times.
      stmt.setTimestamp(4, new Timestamp(ticket.getExpiryDate()));
      stmt.setInt(5, ticket.isUsed() ? 1 : 0);
      stmt.setInt(6, ticket.isDeleted() ? 1 : 0);
      stmt.setTimestamp(7, new Timestamp(ticket.getDateCreated()));
      stmt.setTimestamp(8, new Timestamp(ticket.getDateModified()));
      stmt.executeUpdate();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public RecoveryTicket getRecoveryTicket(String ticketId) throws SQLException
  {
    // Loads a ticket by id whatever its expiry, used or deleted state; callers read those fields
    // from the returned ticket. Returns null when none matches.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    RecoveryTicket ticket=null;

    String sql = "SELECT t.ticket_id, t.user_id, t.request_ip, t.expires, "+
               "t.is_used, t.is_deleted, t.created, t.modified "+
               "FROM ss_recoverytickets t "+
               "WHERE t.ticket_id = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, ticketId);
      rs = stmt.executeQuery();

      if(rs.next())
        ticket = new RecoveryTicket(rs);

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return ticket;
  }

  public void updateRecoveryTicket(RecoveryTicket ticket) throws SQLException
  {
    // Only the used and deleted flags and the modified time can change; user, request IP and
    // expiry stay as inserted.
    Connection con = null;
    PreparedStatement stmt = null;

    // ticket_id is last and bound at index 4 as the key.
    String[] cols = new String[]{"is_used","is_deleted","modified", "ticket_id"};

    String sql = createUpdateSQL(TBL_RECOVERY, cols);

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, ticket.isUsed() ? 1 : 0);
      stmt.setInt(2, ticket.isDeleted() ? 1 : 0);
      stmt.setTimestamp(3, new Timestamp(ticket.getDateModified()));
      stmt.setString(4, ticket.getId());
      stmt.executeUpdate();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public int getUserCount() throws SQLException
  {
    // Counts users that are both not deleted and verified.
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;

    String sql = "SELECT COUNT(u.user_id) AS counter FROM ss_users u WHERE u.is_deleted = 0 AND u.is_verified = 1";

    try
    {
      // Stays 0 if the query returns no row.
      int usercount = 0;
      con = getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      if(rs.next())
      {
        usercount = rs.getInt("counter");
      }

      rs.close();

      // Returning inside try still runs the finally block, so the statement and connection are
      // closed after the count is read.
      return usercount;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public InputStream getLicenseFile() throws SQLException
  {
    // Reads the body column of the bird_file row stored under a fixed name, returned as a binary
    // stream; null when the row is absent.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InputStream in = null;

    String sql = "SELECT body from bird_file WHERE name = ?";
    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      // The row is looked up by this fixed name; no other name is ever queried here.
      stmt.setString(1, "__GoProLicenceData");
      rs = stmt.executeQuery();
      if(rs.next())
      {
        in = rs.getBinaryStream("body");
      }

      rs.close();
    }
    finally
    {
      this.closeStatement(stmt);
      this.closeConnection(con);
    }
    return in;
  }

  public String getLicenceServiceId() throws SQLException
  {
    // Reads the nvalue stored under a fixed configuration key in bird_info, or null when the key
    // is absent.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String configKey = "bird:server_id";
    String serverId = null;

    String sql = "SELECT nvalue from bird_info WHERE name = ?";
    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, configKey);
      rs = stmt.executeQuery();
      if(rs.next())
      {
        serverId = rs.getString("nvalue");
      }

      rs.close();
    }
    finally
    {
      this.closeStatement(stmt);
      this.closeConnection(con);
    }
    return serverId;
  }

  public List<User> getUsersByTargetGroup(UserFilter filter, List<String> targetGroupIds) throws SQLException
  {
    // Returns non-deleted users belonging to any of the given enabled, non-deleted target groups,
    // narrowed only by the filter's client status and ordered by full name.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<User> list = new ArrayList<User>();

    // DISTINCT collapses the extra rows produced when a user belongs to several of the listed
    // groups.
    String sql = "SELECT DISTINCT u.user_id, u.username, u.fullname, u.password, "+
                 "u.email, u.idnumber, u.certificate, u.homephone, u.mobilephone, u.communication, "+
                 "u.profileimage, u.lang, u.is_readonly, u.is_verified, u.is_deleted, u.created, u.modified, "+
                 "a.streetname, a.city, a.postcode, a.state, a.country "+
                 "FROM ss_users u "+
                 "LEFT OUTER JOIN ss_addresses a ON a.reference_id = u.user_id "+
                 "INNER JOIN ss_targetgroupusers tu ON tu.user_id = u.user_id "+
                 "INNER JOIN ss_targetgroups t ON t.targetgroup_id = tu.targetgroup_id "+
                 "WHERE u.is_deleted = 0 AND t.is_deleted = 0 AND t.is_enabled = 1 AND ";

    List<FilterParam> paramList = new ArrayList<FilterParam>();

    // Wraps the group ids in one OR group; two ids give "( tu.targetgroup_id = ? OR
    // tu.targetgroup_id = ? )".
    sql += " ( ";
    String targetGroupId;
    for(int i=0; i<targetGroupIds.size(); i++)
    {
      targetGroupId = targetGroupIds.get(i);
      if(i>0)
        sql += " OR ";

      sql += "tu.targetgroup_id = ? ";
      paramList.add(new FilterParam(Types.VARCHAR, targetGroupId));
    }
    sql += " ) ";


    //client status
    if(!filter.getClientStatus().equals(UserFilter.ClientStatus.ALL))
    {
      // The base SQL already has a WHERE, so AND is the right joiner here.
      sql += " AND ";
      // Here INDIVIDUAL excludes only users with a confirmed, non-deleted contact row, so a user
      // whose only contact is unconfirmed counts as an individual, which differs from
      // getUsers(UserFilter).
      if(filter.getClientStatus().equals(UserFilter.ClientStatus.CONTACT))
        sql += "( u.user_id IN ( SELECT cl.user_id FROM ss_contacts cl WHERE cl.user_id = u.user_id AND cl.is_deleted = 0 AND cl.is_confirmed = 1) )";
      else if(filter.getClientStatus().equals(UserFilter.ClientStatus.INDIVIDUAL))
        sql += "( u.user_id NOT IN ( SELECT cl.user_id FROM ss_contacts cl WHERE cl.user_id = u.user_id AND cl.is_deleted = 0 AND cl.is_confirmed = 1) )";
    }

    sql += " ORDER BY u.fullname";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);

      // Binding follows the same rules as getUsers(UserFilter): parameters in list order,
      // TIMESTAMP values converted from milliseconds.
      int paramCounter = 1;
      for(FilterParam param : paramList)
      {
        if(param.getDataType() == Types.TIMESTAMP)
        {
          Long stamp = (Long)param.getValue();
          stmt.setObject(paramCounter, new Timestamp(stamp), param.getDataType());
        }
        else
        {
          stmt.setObject(paramCounter, param.getValue(), param.getDataType());
        }
        paramCounter++;
      }

      rs = stmt.executeQuery();
      while(rs.next())
      {
        list.add(new User(rs));
      }

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return list;
  }

  public void createContact(Contact contact) throws SQLException
  {
    // Inserts one contact row linking a user to a company, inside its own transaction.
    Connection con = null;
    PreparedStatement stmt = null;

    String[] cols = {"contact_id","user_id","company_id","email","assignedby_id",
                   "is_deleted","is_confirmed","is_manager","created","modified"};

    String sql = createInsertSQL("ss_contacts",cols);

    try
    {
      // The single insert is wrapped in startTransaction and commitTransaction, with a rollback if
      // it fails.
      con = startTransaction();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, contact.getId());
      stmt.setString(2, contact.getUserId());
      stmt.setString(3, contact.getCompanyId());
      stmt.setString(4, contact.getEmail());
      stmt.setString(5, contact.getAssignedById());
      stmt.setInt(6, contact.isDeleted()?1:0);
      stmt.setInt(7, contact.isConfirmed()?1:0);
      stmt.setInt(8, contact.isManager()?1:0);
      stmt.setTimestamp(9, new Timestamp(contact.getDateCreated()));
      stmt.setTimestamp(10, new Timestamp(contact.getDateModified()));
      stmt.executeUpdate();
      this.commitTransaction();
    }
    catch(SQLException ex)
    {
      if (con != null)
        con.rollback();
      throw ex;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  public Contact getContact(String userId, String companyId) throws SQLException
  {
    // Returns the first contact row for this user and company, deleted or unconfirmed ones
    // included, or null.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Contact contact = null;

    String sql = "SELECT c.contact_id, c.user_id, c.company_id, c.email, "+
                 "c.assignedby_id, c.is_deleted, c.is_confirmed, c.is_manager, c.created, c.modified "+
                 "FROM ss_contacts c WHERE c.user_id = ? AND c.company_id = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, userId);
      stmt.setString(2, companyId);
      rs = stmt.executeQuery();

      if(rs.next())
        contact = new Contact(rs);

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return contact;
  }

  public Contact getContact(String contactId) throws SQLException
  {
    // Returns the contact with this id regardless of its deleted flag, or null when none matches.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Contact contact = null;

    String sql = "SELECT c.contact_id, c.user_id, c.company_id, c.email, "+
                 "c.assignedby_id, c.is_deleted, c.is_confirmed, c.is_manager, c.created, c.modified "+
                 "FROM ss_contacts c WHERE c.contact_id = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, contactId);
      rs = stmt.executeQuery();

      if(rs.next())
        contact = new Contact(rs);

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return contact;
  }

  public Contact getContactByEmail(String email) throws SQLException
  {
    // Returns the first contact row with this email, including deleted ones, or null.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Contact contact = null;

    String sql = "SELECT c.contact_id, c.user_id, c.company_id, c.email, "+
                 "c.assignedby_id, c.is_deleted, c.is_confirmed, c.is_manager, c.created, c.modified "+
                 "FROM ss_contacts c WHERE c.email = ?";

    try
    {
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, email);
      rs = stmt.executeQuery();

      if(rs.next())
        contact = new Contact(rs);

      rs.close();
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }

    return contact;
  }

  public void updateContact(Contact contact) throws SQLException
  {
    // Updates the contact's flags, email, modified time and assigner in one transaction; user_id
    // and company_id are not changed.
    Connection con = null;
    PreparedStatement stmt = null;

    // contact_id is last and bound at index 7 as the key; the other columns follow the bind order
    // below.
    String[] cols = {"is_deleted","is_manager","is_confirmed","email","modified","assignedby_id","contact_id"};
    String sql = createUpdateSQL("ss_contacts", cols);

    try
    {
      con = startTransaction();
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, contact.isDeleted() ? 1 : 0);
      stmt.setInt(2, contact.isManager()? 1:0);
      stmt.setInt(3, contact.isConfirmed()?1:0);
      stmt.setString(4, contact.getEmail());
      stmt.setTimestamp(5, new Timestamp(contact.getDateModified()));
      stmt.setString(6, contact.getAssignedById());
      stmt.setString(7, contact.getId());
      stmt.executeUpdate();
      this.commitTransaction();
    }
    catch(SQLException ex)
    {
      if (con != null)
        con.rollback();
      throw ex;
    }
    finally
    {
      closeStatement(stmt);
      closeConnection(con);
    }
  }

  //data get helpers
  private void assignContactData(Connection con, User user) throws SQLException
  {
    // Adds the user's non-deleted contacts at non-deleted companies to the user's contact list,
    // ordered by company name, on the caller's open connection.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The INNER JOIN supplies the company name and drops contacts whose company row is missing or
    // deleted.
    String sql = "SELECT c.contact_id, c.user_id, c.company_id, com.name AS companyname, c.email,"+
                 " c.assignedby_id, c.is_confirmed, c.is_deleted, c.is_manager, "+
                 "c.created, c.modified FROM ss_contacts c "+
                 "INNER JOIN ss_companies com ON c.company_id = com.company_id "+
                 "WHERE c.user_id = ? "+
                 "AND c.is_deleted = 0 AND com.is_deleted = 0 ORDER BY companyname";
    try
    {
      stmt = con.prepareStatement(sql);
      stmt.setString(1, user.getId());
      rs = stmt.executeQuery();
      Contact contact;
      while(rs.next())
      {
        contact = new Contact(rs);
        contact.setCompanyName(rs.getString("companyname"));
        // The contacts are appended to whatever the list already holds; the user getters call this
        // once on a freshly built user.
        user.getContactList().add(contact);
      }
      rs.close();
    }
    finally
    {
      // Only the statement is closed; the caller owns the connection and closes it in its own
      // finally block.
      this.closeStatement(stmt);
    }
  }

  private void assignUserRoleData(Connection con, User user) throws SQLException
  {
    // Adds every role mapped to the user to its role list, on the caller's open connection.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Deleted roles are not filtered out here, so a mapped role with is_deleted set still appears
    // on the user.
    String sql = "SELECT r.role_id, r.rolename, r.description, r.is_deleted, "+
                 "r.created, r.modified "+
                 "FROM ss_userroles r INNER JOIN ss_userrolemap m ON r.role_id = m.role_id "+
                 "WHERE m.user_id = ?";
    try
    {
      stmt = con.prepareStatement(sql);
      stmt.setString(1, user.getId());
      rs = stmt.executeQuery();

      while(rs.next())
      {
        // Roles are appended to the existing list, in the order the database returns them, since
        // the query has no ORDER BY.
        user.getUserRoles().add(new UserRole(rs));
      }

      rs.close();
    }
    finally
    {
      this.closeStatement(stmt);
    }
  }
}
