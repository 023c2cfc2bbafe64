package cgn.xci.gui.ApplSetUtils;

/**
 * A user group of tbl_ldap_usr_grp: id, name and description.
 */
public class UserGroup {

	private int id;
	private String name;
	private String desc;

	/**
	 * The fields are set only here and have no setters, so a group does not change after it is
	 * built.
	 */
	public UserGroup(int id, String name, String desc) {
		this.id = id;
		this.name = name;
		this.desc = desc;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
