/*
 * Holds one authority as an id, a name and a description. The setters trim text and then check its
 * length through StringUtil.getUtf8Length before leaving it in place.
 */
package jp.co.fenritia.insuite.common.role.impl;

import jp.co.fenritia.insuite.common.role.Authority;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 権限を担当します。
 *
 */
@SuppressWarnings("serial")
public class AuthorityImpl implements Authority {

	protected int authorityId = 0;
	protected String authorityName = null;
	protected String description = null;
	
	@Override
	public int getId() {
		return authorityId;
	}

	@Override
	public void setId(int id) {
		this.authorityId = id;
	}

	@Override
	public String getName(){
		return authorityName;
	}

	@Override
	public void setName(String authorityName) throws RoleException{
		// A null name fails with code 10, a name that is blank after trimming fails with 12, and
		// one whose length is over 120 fails with 11. The trimmed value is assigned before these
		// checks, so a rejected name still replaces the field.
		if (authorityName != null) {
			this.authorityName = authorityName.trim();
			if (this.authorityName.length()==0) {
				throw new RoleException(12);
			}
			if (StringUtil.getUtf8Length(this.authorityName) > 120){
				throw new RoleException(11);
			}
		} else {
			throw new RoleException("authorityName must not be null.", 10);
		}
	}

	@Override
	public String getDescription(){
		return description;
	}

	@Override
	public void setDescription(String description) throws RoleException{
		// A null description is kept as null and never checked. Otherwise the trimmed text may
		// have a length of up to 480; anything longer raises code 11 after it is already stored.
		this.description = (description!=null) ? description.trim() : null;
		if (this.description!=null && StringUtil.getUtf8Length(this.description)>480) {
			throw new RoleException(11);
		}
	}
}
