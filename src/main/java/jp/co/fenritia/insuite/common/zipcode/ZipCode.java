package jp.co.fenritia.insuite.common.zipcode;

/**
 * This interface to Zip to conform the Japanese Postal zone and the address conversion on both sides from each other,
 * Convert the Zip to postal zone, can get to Zip zone from the reverse address.
 * 
 */
public interface ZipCode {

    /**
     * Postal zone from, must return an address of the corresponding.
     * Return null If it can not return blank address fields
     * 
     * @param zipCode zip zone
     * 
     * @return address information
     */
    PostalAddress findPostalAddress(String zipCode);

    /**
     * Address information from must be returned the Zip code.
     * When you cannot identify a unique Zip code, this method does not return a Zip code and returns null
     * 
     * @param postalAddress address information
     * 
     * @return zip code, null if you can not uniquely identify.
     */

    String findZipCode(String postalAddress);
}
