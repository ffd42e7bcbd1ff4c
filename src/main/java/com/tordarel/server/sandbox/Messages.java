/*
 * String constants for sandbox, storage-path, location and node error conditions. Each constant's
 * value is the key text itself.
 */
package com.tordarel.server.sandbox;

public class Messages {
	
   /**
    * Its value is lower-case, unlike the other keys. Property keys match only with the same case,
    * so changing it changes which entry it names.
    */
   public static final String MSG_SANDBOX_CODE_IS_NOT_UNIQUE = "msg_sandbox_code_is_not_unique";
   public static final String MSG_SANDBOX_ALREADY_EXISTS = "MSG_SANDBOX_ALREADY_EXISTS";
   public static final String MSG_SANDBOX_LOCATION_MISSING_NODE_ID = "MSG_SANDBOX_LOCATION_MISSING_NODE_ID";
   public static final String MSG_STORAGE_CODE_IS_NOT_UNIQUE = "MSG_STORAGE_CODE_IS_NOT_UNIQUE";
   
   /**
    * Keys for an empty sandbox code or root path, a root path that does not exist, a wrong number
    * of local locations, and an invalid sandbox state.
    */
   public static final String MSG_SANDBOX_CODE_IS_EMPTY = "MSG_SANDBOX_CODE_IS_EMPTY";
   public static final String MSG_SANDBOX_ROOT_PATH_IS_EMPTY = "MSG_SANDBOX_ROOT_PATH_IS_EMPTY";
   public static final String MSG_SANDBOX_ROOT_PATH_NOT_EXIST = "MSG_SANDBOX_ROOT_PATH_NOT_EXIST";
   public static final String MSG_LOCAL_LOCATION_IS_NOT_SINGLE = "MSG_LOCAL_LOCATION_IS_NOT_SINGLE";
   public static final String MSG_SANDBOX_INVALID_STATE = "MSG_SANDBOX_INVALID_STATE";

   public static final String MSG_SANDBOX_PERMISSIONS_NOT_UNIQE =  "MSG_SANDBOX_PERMISSIONS_NOT_UNIQE";
   
   public static final String MSG_SANDBOX_LOCATIONS_ARE_EMPTY = "MSG_SANDBOX_LOCATIONS_ARE_EMPTY";
   
   /**
    * Keys for storage-path clashes: the same path used twice, or one path being a prefix of
    * another, in either direction.
    */
   public static final String MSG_STORAGE_PATH_ALREADY_USED = "MSG_STORAGE_PATH_ALREADY_USED";
   public static final String MSG_STORAGE_PATH_PREFIX_OF_OTHER_PATH = "MSG_STORAGE_PATH_PREFIX_OF_OTHER_PATH";
   public static final String MSG_STORAGE_OTHER_PATH_PREFIX_OF_PATH = "MSG_STORAGE_OTHER_PATH_PREFIX_OF_PATH";
   
   /**
    * Keys for an unavailable or unknown cluster node, a location with no root path, and an attempt
    * to change a sandbox's distribution type.
    */
   public static final String MSG_NODE_UNAVAILABLE = "MSG_NODE_UNAVAILABLE";
   public static final String MSG_UNKNOWN_CALLING_NODE = "MSG_UNKNOWN_CALLING_NODE";
   public static final String MSG_LOCATION_MISSING_ROOT_PATH = "MSG_LOCATION_MISSING_ROOT_PATH";
   public static final String MSG_SANDBOX_DIST_TYPE_CANT_BE_CHANGED = "MSG_SANDBOX_DIST_TYPE_CANT_BE_CHANGED";
   
   public static final String MSG_SANDBOX_LOCATION_VALIDATION_ERROR = "MSG_SANDBOX_LOCATION_VALIDATION_ERROR";
 
}
