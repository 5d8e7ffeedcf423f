/*
 * Holds the server address, folder, user name and password for an FTP upload, and builds equality,
 * hash and text form from all four fields.
 */
package app.ftp

class FtpUploadSettings {
    lateinit var serverAddress: String
    lateinit var folderName: String
    lateinit var userName: String
    lateinit var password: String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FtpUploadSettings) return false
        return serverAddress == other.serverAddress &&
            folderName == other.folderName &&
            userName == other.userName &&
            password == other.password
    }

    /**
     * Folds the four hashes with the multiplier 31. Reading any field before it is set throws, so
     * this method, equals and toString fail until all four are set.
     */
    override fun hashCode(): Int {
        var result = serverAddress.hashCode()
        result = result * 31 + folderName.hashCode()
        result = result * 31 + userName.hashCode()
        return result * 31 + password.hashCode()
    }

    override fun toString(): String {
        return "FtpUploadSettings(serverAddress=$serverAddress, folderName=$folderName, userName=$userName, password=$password)"
    }
}
