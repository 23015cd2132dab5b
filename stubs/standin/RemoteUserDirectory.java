// Stand-in for the resident directory (IRemoteUserDirectory): answers from a small semicolon-separated file that the config key "directory.file" names.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.torterex.selfservice.IRemoteUserDirectory;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.filters.RemoteUserFilter;
import net.torterex.selfservice.util.StringUtil;

/**
 * The file is UTF-8. Its first line names the columns, separated by ';'; each further line is one
 * person. Known columns (named as the elements of {@link DirectoryUser#getXml()}): ssn, fullname,
 * email, streetname, streetnumber, postcode, city, familynumber, countrycode, municipality,
 * organization, birthdate (yyyy-MM-dd), gender (Male/Female), maritialstatus, ssnspouse. Any other
 * column goes to the extra data. Blank lines and lines starting with '#' are skipped.
 */
public class RemoteUserDirectory implements IRemoteUserDirectory {

	public static final String FILE_KEY = "directory.file";

	public SortedSet<DirectoryUser> search(final String searchBy, final String searchFor) throws SelfServiceException {
		SearchType type;
		try {
			type = SearchType.valueOf(searchBy.toUpperCase());
		} catch (RuntimeException ex) {
			throw new SelfServiceException("Unknown directory search: " + searchBy);
		}
		return search(type, searchFor);
	}

	public SortedSet<DirectoryUser> search(SearchType searchType, Object searchCriteria) throws SelfServiceException {
		SortedSet<DirectoryUser> result = new TreeSet<DirectoryUser>();
		String value = String.valueOf(searchCriteria);
		for (DirectoryUser u : load()) {
			if (matches(u, searchType, value)) {
				result.add(u);
			}
		}
		return result;
	}

	public SortedSet<DirectoryUser> search(RemoteUserFilter filter) throws SelfServiceException {
		SortedSet<DirectoryUser> result = new TreeSet<DirectoryUser>();
		users: for (DirectoryUser u : load()) {
			if (filter.getDateBornFrom() != null && (u.getDateOfBirth() == null || u.getDateOfBirth().before(filter.getDateBornFrom()))) {
				continue;
			}
			if (filter.getDateBornTo() != null && (u.getDateOfBirth() == null || u.getDateOfBirth().after(filter.getDateBornTo()))) {
				continue;
			}
			if (StringUtil.isValid(filter.getFamilynumber()) && !filter.getFamilynumber().equals(u.getFamilyNumber())) {
				continue;
			}
			if (StringUtil.isValid(filter.getFullnamefilter()) && !matches(u, SearchType.FULLNAME, filter.getFullnamefilter())) {
				continue;
			}
			if (filter.isStreetnameFilter() && !filter.getStreetnameList().contains(u.getStreetName())) {
				continue;
			}
			if (filter.isPostcodeFilter() && !filter.getPostcodeList().contains(u.getPostcode())) {
				continue;
			}
			if (filter.isAddressCodeFilter() && !filter.getAddresscodeList().contains(u.getExtradata().get("addresscode"))) {
				continue;
			}
			if (filter.isMunicipalityFilter() && !filter.getMunicipalityNumberList().contains(u.getMunicipalityCode())) {
				continue;
			}
			if (filter.getMaritialStatus() != null && filter.getMaritialStatus() != u.getMaritialStatus()) {
				continue;
			}
			if (filter.getGender() != null && filter.getGender() != u.getGender()) {
				continue;
			}
			for (Map.Entry<String, Object> e : filter.getCustomData().entrySet()) {
				if (!String.valueOf(e.getValue()).equals(u.getExtradata().get(e.getKey()))) {
					continue users;
				}
			}
			result.add(u);
		}
		return result;
	}

	public DirectoryUser getDirectoryUser(final User user) throws SelfServiceException {
		if (user == null || !StringUtil.isValid(user.getIdNumber())) {
			return null;
		}
		SortedSet<DirectoryUser> found = search(SearchType.SSN, user.getIdNumber());
		if (found.isEmpty()) {
			return null;
		}
		DirectoryUser du = found.first();
		du.setSelfServiceUserId(user.getId());
		return du;
	}

	public SortedSet<DirectoryUser> getDirectoryUsers(final String userSSNs[]) throws SelfServiceException {
		SortedSet<DirectoryUser> result = new TreeSet<DirectoryUser>();
		for (String ssn : userSSNs) {
			result.addAll(search(SearchType.SSN, ssn));
		}
		return result;
	}

	private static boolean matches(DirectoryUser u, SearchType type, String value) {
		switch (type) {
			case SSN:
				return value.equals(u.getSsn());
			case FULLNAME:
				return u.getFullName() != null && u.getFullName().toLowerCase().contains(value.toLowerCase());
			case POSTCODE:
				return value.equals(u.getPostcode());
			case FAMILIYNUMBER:
				return value.equals(u.getFamilyNumber());
			case MUNICIPALITYCODE:
				return value.equals(u.getMunicipalityCode());
			case YEARBORN:
				return isBornOn(u, Calendar.YEAR, value, 0);
			case MONTHBORN:
				return isBornOn(u, Calendar.MONTH, value, 1);
			case DAYBORN:
				return isBornOn(u, Calendar.DAY_OF_MONTH, value, 0);
			case GENDER:
				return u.getGender() != null && u.getGender().name().equalsIgnoreCase(value);
			case COUNTRYCODE:
				return value.equals(u.getCountryCode());
			case MARITIALSTATUS:
				return u.getMaritialStatus() != null && u.getMaritialStatus().name().equalsIgnoreCase(value);
			case STREETNAME:
				return value.equalsIgnoreCase(u.getStreetName());
			default:
				return false;
		}
	}

	/**
	 * @param offset added to the calendar field before comparing (1 for the zero-based month)
	 */
	private static boolean isBornOn(DirectoryUser u, int field, String value, int offset) {
		if (u.getDateOfBirth() == null) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(u.getDateOfBirth());
		return String.valueOf(cal.get(field) + offset).equals(value.trim());
	}

	private static List<DirectoryUser> load() throws SelfServiceException {
		String file = SelfServiceEngine.getConfig(FILE_KEY);
		if (!StringUtil.isValid(file)) {
			throw new SelfServiceException("No " + FILE_KEY + " set for the resident directory");
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new SelfServiceException("Error reading resident directory " + file, ex);
		}
		List<DirectoryUser> users = new ArrayList<DirectoryUser>();
		String[] columns = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] values = line.split(";", -1);
			if (columns == null) {
				columns = values;
				continue;
			}
			DirectoryUser u = new DirectoryUser();
			try {
				for (int i = 0; i < columns.length && i < values.length; i++) {
					String col = columns[i].trim().toLowerCase();
					String v = values[i].trim();
					if (v.length() == 0) {
						continue;
					}
					if ("ssn".equals(col)) {
						u.setSsn(v);
					} else if ("fullname".equals(col)) {
						u.setFullName(v);
					} else if ("email".equals(col)) {
						u.setEmail(v);
					} else if ("streetname".equals(col)) {
						u.setStreetName(v);
					} else if ("streetnumber".equals(col)) {
						u.setStreetNumber(v);
					} else if ("postcode".equals(col)) {
						u.setPostcode(v);
					} else if ("city".equals(col)) {
						u.setCity(v);
					} else if ("familynumber".equals(col)) {
						u.setFamilyNumber(v);
					} else if ("countrycode".equals(col)) {
						u.setCountryCode(v);
					} else if ("municipality".equals(col)) {
						u.setMunicipalityCode(v);
					} else if ("organization".equals(col)) {
						u.setOrganization(v);
					} else if ("birthdate".equals(col)) {
						u.setDateOfBirth(df.parse(v));
					} else if ("gender".equals(col)) {
						u.setGender(DirectoryUser.Gender.valueOf(v));
					} else if ("maritialstatus".equals(col)) {
						u.setMaritialStatus(DirectoryUser.MaritialStatus.valueOf(v));
					} else if ("ssnspouse".equals(col)) {
						u.setSsnSpouse(v);
					} else {
						u.getExtradata().put(col, v);
					}
				}
			} catch (ParseException ex) {
				throw new SelfServiceException("Invalid line " + (n + 1) + " in " + file, ex);
			} catch (IllegalArgumentException ex) {
				throw new SelfServiceException("Invalid line " + (n + 1) + " in " + file, ex);
			}
			users.add(u);
		}
		return users;
	}
}
