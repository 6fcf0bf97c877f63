/*
 * Carries a cluster GUID and the two key pair ids and serves as the base of KeyPairData. Ordinal
 * accessors map ORDINAL_KP1 to id1 and every other value to id2. Equality and hashing use only the
 * GUID and the ids, so a KeyPairData compares equal to a bare KeyPairMetaData with the same three
 * values whatever its keys or active id.
 */
package com.solbevo.vdi.sharedkeypairman;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class KeyPairMetaData {
    /**
     * HashCodeBuilder rejects even seeds, so both of these must stay odd.
     */
    private static final int HASHCODE_INIT = 9;
    private static final int HASHCODE_MULT = 31;
    public static final int ORDINAL_KP1 = 1;
    public static final int ORDINAL_KP2 = 2;
    protected final String clusterGuid;
    protected String id1;
    protected String id2;

    public KeyPairMetaData(String clusterGuid) {
        this.clusterGuid = clusterGuid;
    }

    public KeyPairMetaData(String clusterGuid, String id1, String id2) {
        this.clusterGuid = clusterGuid;
        this.id1 = id1;
        this.id2 = id2;
    }

    public String getId1() {
        return id1;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public String getId2() {
        return id2;
    }

    public void setId2(String id2) {
        this.id2 = id2;
    }

    public String getId(int ordinal) {
        if (ordinal == ORDINAL_KP1) {
            return getId1();
        } else {
            return getId2();
        }
    }

    public void setId(int ordinal, String id) {
        if (ordinal == ORDINAL_KP1) {
            setId1(id);
        }
        else {
            setId2(id);
        }
    }

    public String getClusterGuid() {
        return clusterGuid;
    }

    public boolean isSet()
    {
        // Blank covers null, empty and whitespace-only, so a GUID of spaces fails the check.
        return StringUtils.isNotBlank(clusterGuid) && StringUtils.isNotBlank(id1) && StringUtils.isNotBlank(id2);
    }

   @Override
   public int hashCode()
   {
      HashCodeBuilder hcb = new HashCodeBuilder(HASHCODE_INIT, HASHCODE_MULT);
      hcb.append(clusterGuid);
      hcb.append(id1);
      hcb.append(id2);
      return hcb.toHashCode();
   }

   @Override
   public boolean equals(Object o)
   {
      if (o == this)
      {
         return true;
      }
      // instanceof lets a subclass compare equal here, and KeyPairData does not override this, so
      // active id, keys and dates never affect equality.
      if (!(o instanceof KeyPairMetaData))
      {
         return false;
      }
      final KeyPairMetaData other = (KeyPairMetaData)o;
      EqualsBuilder eqb = new EqualsBuilder();
      eqb.append(clusterGuid, other.clusterGuid);
      eqb.append(id1, other.id1);
      eqb.append(id2, other.id2);
      return eqb.isEquals();
   }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The cluster GUID is left out of the text.
		builder.append("KeyPairMetaData [id1=");
		builder.append(id1);
		builder.append(", id2=");
		builder.append(id2);
		builder.append("]");
		return builder.toString();
	}
}
