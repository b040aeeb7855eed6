package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.ThreadTimer;
import com.bravelin.whd.util.EmailMessages;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.IOException;
import java.util.Enumeration;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class HelpDeskLdapSynchronizer {
	
	/**
	 * Wraps the attribute dictionary of a single LDAP record; an attribute
	 * value may be a single object or an array of objects.
	 */
	private static class LdapEntry {
		private NSDictionary _values;
		
		public LdapEntry(NSDictionary valuesDict) {
			_values = valuesDict;
		}

		public Object firstObjectForKey(String key) {
			NSArray values = allObjectsForKey(key);
			return values.count() == 0 ? null : values.objectAtIndex(0);
		}
		
		public String joinedObjectsForKey(String key) {
			return this.allObjectsForKey(key).componentsJoinedByString(", ");
		}
		
		public NSArray allObjectsForKey(String key) {
			NSArray values;
			Object obj = _values.objectForKey(key);
			
			if(obj == null) {
				values = new NSArray();
			}
			else {
				if(obj instanceof NSArray) {
					values = (NSArray)obj;
				}
				else {
					values = new NSArray(obj);
				}
			}
			
			return values;
		}

		public String toString() {
			return _values == null ? "null" : _values.toString();
		}
	}

    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskLdapSynchronizer.class);

    public static class LdapSynchronizerException extends Exception {
        public LdapSynchronizerException(String msg) {
            super(msg);
        }
    }
    
    private static final Boolean FOUND_IN_LDAP_MARKER = Boolean.TRUE;
    
    public static boolean isPasswordValidForLdapUser(String password, final HelpdeskUser user) {
		boolean isValidPassword = false;
		String rdn = user.rdn();
		LdapConnection lc = user.ldapConnection();
		String securityPrincipal;
		MDSLdapClient ldapClient = null;
		String encryptedPassword = MD5.encrypt(password);

		if(lc == null) {
			// Shouldn't happen, ever.
			_logger.error("INTERNAL ERROR: HelpDeskDBLoader::isPasswordValidForLdapUser() given a NULL LdapConnection object. Returning false.");
			return false;
		}
		int cacheDurationSeconds = 60 * 60 * 24 * 7; /* seconds value of 7 days */

		// Is the password for this client cached?
		if(user.passwordCacheDate() == null) {
			// No cached value
			_logger.debug("Password has not been cached; authentication" +
					" with ldap server will be required.");
		}
		else {
			// There is a cached value.
			_logger.debug("Valid password has been cached.");
			NSTimestamp cacheExpirationDate = new NSTimestamp(
					user.passwordCacheDate().getTime() + (cacheDurationSeconds * 1000)
			);
			// Has the cached value expired yet?
			// (i.e. has the cacheExpirationDate occurred before now?)
			if(new NSTimestamp().compare(cacheExpirationDate) < 0) {
				// Value hasn't expired.
				_logger.debug("Cached value is still effective.");
				if(encryptedPassword.equals(user.password())) {
					_logger.info(
							"Provided password matches cached password; " +
							"ldap authentication will be skipped."
					);
					isValidPassword = true;
				}
				else {
					_logger.debug("Provided password didn't match encrypted" +
							" password. Password cache will be cleared and" +
							" ldap authentication will be required.");
					
					// Clear the passwordCacheDate.
					_updateUserWithEncryptedPasswordAndCacheDate(
							user, user.password(), null
					);
				}
			}
			else {
				// Password cache has expired.
				_logger.debug("Password cache has expired.");
			}
		}
			
		if(!isValidPassword) {
			securityPrincipal = lc.securityPrincipalForClientRDN(rdn);

			try {
				ldapClient = lc.ldapClientForPrincipalAndPassword(
						securityPrincipal, password, 
						lc.clientAuthType(), 10
				);

				isValidPassword = true;

				_logger.debug(
						"Authentication with ldap server successful; " +
						"setting password cache..."
                    );

				_updateUserWithEncryptedPasswordAndCacheDate(
						user, encryptedPassword, new NSTimestamp()
				);
			}
			catch(MDSLdapClient.MDSLdapException e) {
				// invalid credentials
				_logger.warn("Unable to authenticate '" + securityPrincipal +
				"': " + e);
			}
			finally {
				if(ldapClient != null) {
					try { ldapClient.close(); } catch(Exception e) { 
						_logger.error("Error while closing ldap connection: " + e, e); 
					}
				}
			}
		}

		return isValidPassword;
	}

	private static void _updateUserWithEncryptedPasswordAndCacheDate(
			final HelpdeskUser user, final String encryptedPassword,
			final NSTimestamp date
	) {
		// Save the change in a temporary editing context.
		try {
			TemporaryEditingContext.execute(
					(EOObjectStoreCoordinator)((EOEnterpriseObject) user).editingContext().rootObjectStore(),
					new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							HelpdeskUser localUser = (HelpdeskUser)MDSUtils.localInstanceOfObject(
									ec, (EOEnterpriseObject) user
							);
							localUser.setPassword(encryptedPassword);
							localUser.setPasswordCacheDate(date);
							try { ec.saveChanges(); } catch(Exception e) { 
								_logger.error("Error while attempting to cache password for user " +
										localUser.fullName() + ": " + e, e);
							}
						}
					}
			);
		} catch (Throwable t) {
			_logger.error("Error while attempting to cache password for client " +
					user.fullName() + ": " + t, t);
		}
	}
    
    public static void refreshClientListWithLdapConnection(LdapConnection lc, 
            EOEditingContext ec, MDSProgressStatus status, ObjectWrapper stopFlagWrapper)
            throws MDSLdapClient.MDSLdapSchemaException, MDSLdapClient.MDSLdapConnectionException,
            NamingException, IOException
    {
    	try { // for StoppedException
    		NSArray ldapRecords = _downloadRecordsFromLdapConnection(lc, status, stopFlagWrapper);
    		NSMutableDictionary connectionClientsDict = _createClientDictionaryForLdapConnection(
    				lc, status, stopFlagWrapper
    		);
    		NSMutableDictionary connectionTechsDict = _createTechDictionaryForLdapConnection(
    				lc, status, stopFlagWrapper
    		);
    		
    		_syncClientsWithLdapRecords(
    				connectionClientsDict, connectionTechsDict, ldapRecords, lc, 
    				status, stopFlagWrapper
    		);
    		
    		_throwErrorMessageIfTechsNotFound(connectionTechsDict, lc);
    	}
    	catch(MDSLdapClient.StoppedException e) {
    		lc.editingContext().revert();
    	}
    }

    private static class _SyncDescriptor {
    	public String clientAttribute;
    	public String ldapAttribute;
    	
    	public _SyncDescriptor(String clientAttribute, String ldapAttribute) {
    		this.clientAttribute = clientAttribute;
    		this.ldapAttribute = ldapAttribute;
    	}

    	public String toString() {
    		return "Client attribute: '" + clientAttribute +
    		"' LDAP attribute: '" + this.ldapAttribute + "'";
    	}
    }
    
    private static _SyncDescriptor _syncDescriptorForLdapConnection(LdapConnection lc) {
    	// Determine which value of the current ldap record we will key off of,
    	// and which record of those LDAP records queried is to be modified.
    	_SyncDescriptor descriptor = null;
    	switch(lc.syncKey().intValue()) {
    	case 1:
    		descriptor = new _SyncDescriptor("rdn", lc.clientRDNAttribute());
    		break;
    	case 2:
    		descriptor  = new _SyncDescriptor("userName", lc.loginAttribute());
    		break;
    	case 3:
    		descriptor = new _SyncDescriptor("email", lc.emailAttribute());
    		break;
    	default:
    		throw new RuntimeException("INTERNAL ERROR: " +
    				"Unrecognized syncKey: " + lc.syncKey());
    	}
    	
    	return descriptor;
    }
    
    private static NSArray _downloadRecordsFromLdapConnection(
            LdapConnection lc, MDSProgressStatus status, ObjectWrapper stopFlagWrapper
    ) throws MDSLdapClient.MDSLdapSchemaException, MDSLdapClient.MDSLdapConnectionException,
    MDSLdapClient.StoppedException {
        MDSLdapClient ldapClient = null;
        NSArray ldapRecords = null;
        
        lc.verifyRequiredAttributesProvided();

        _logger.info("Getting ldap objects...");

        lc.subscriber().preference();

        try {
            // Open a connection to the LDAP database.
            status.setStatus("Opening connection...");
            ldapClient = lc.ldapClient();

            status.setStatus("Retrieving LDAP records...");
            _logger.info("Opened connection; retrieving LDAP records...");            
            try {
            	// The timed block hands its result back by throwing an
            	// ObjectReturnException carrying the retrieved records.
            	final LdapConnection _lc = lc;
            	final MDSLdapClient _ldapClient = ldapClient;
                new ThreadTimer(lc.timeoutSeconds().intValue() * 1000,
                		new ThreadTimer.Timeable() {
                    public void executeUntilTimeout() throws Throwable {
                        Object obj = _ldapClient.retrieveRecordsForSchemaName(
                             _lc.schemaName(),
                            _lc.attributesToRetrieve(), 
                            _lc.isSubtreeScopeBoolean(), stopFlagWrapper);
                        throw new ThreadTimer.ObjectReturnException(obj);
                    }
                }).execute();
            }
            catch(ThreadTimer.TimeExpiredException tee) {
                String msg = "Timed out while trying to retrieve LDAP records.";
                _logger.warn(msg);
                throw new MDSLdapClient.MDSLdapConnectionException(msg);
            }
            catch(ThreadTimer.ObjectReturnException ore) {
                ldapRecords = (NSArray) ore.object();
            }
            catch(MDSLdapClient.StoppedException se) {
            	throw se;
            }
            catch(Throwable t) {
                String msg = "Encountered error while attempting to retrieve " +
                	"LDAP records: " + MDSUtils.beautifiedMessageForThrowable(t);
                _logger.error(msg, t);
                throw new MDSLdapClient.MDSLdapConnectionException(msg);
            }
        }
        finally {
            if(ldapClient != null) {
                ldapClient.close();
            }
        }

        status.setStatus(ldapRecords.count() + " records retrieved.");
        _logger.info("Retrieved " + ldapRecords.count() + " LDAP client records.");

        return ldapRecords;
    }
    
    private static NSArray _undeletedObjects(NSArray objects) {
        objects = EOQualifier.filteredArrayWithQualifier(
            objects, 
            EOQualifier.qualifierWithQualifierFormat(
                "((deleted=0) or (deleted=nil))", null
            )
        );
        
        return objects;
    }
    
    private static int _undeletedCount(NSArray objects) {
        int count = 0;
        
        if(objects != null) {
            count = _undeletedObjects(objects).count();
        }
        
        return count;
    }

    /**
     * Returns true if clientA has more tickets associated with it
     * than does clientB, false otherwise.
     */
    private static boolean _clientHasMoreUndeletedTicketsThanClient(Client clientA, Client clientB) {
        int countA, countB;
        boolean clientAHasMoreTickets = false;
        
        countA = _undeletedCount(clientA.jobticketsClient());
        countB = _undeletedCount(clientB.jobticketsClient());
        
        if(countA > countB) {
            clientAHasMoreTickets = true;
        }
        
        return clientAHasMoreTickets;
    }
    
    private static NSMutableDictionary _createClientDictionaryForLdapConnection(
            LdapConnection lc, MDSProgressStatus status, ObjectWrapper stopFlagWrapper)
            throws MDSLdapClient.StoppedException 
    {
        NSMutableDictionary dict = new NSMutableDictionary();
        NSArray clients;
        Enumeration objEnum;
        Client aClient;
        Object key;
        _SyncDescriptor syncDescriptor;
        
        status.setStatus("Caching existing client records of the connection...");
        
        syncDescriptor = _syncDescriptorForLdapConnection(lc);
        
        clients = lc.synchronizedClients();
        
        // Put all the existing clients--keyed on the relevant attribute--in a 
        // dictionary.
        for(objEnum = clients.objectEnumerator(); objEnum.hasMoreElements(); ) {
        	if(Boolean.TRUE.equals(stopFlagWrapper.object())) {
        		throw(new MDSLdapClient.StoppedException());
        	}
            aClient = (Client)objEnum.nextElement();
    
            key = aClient.valueForKey(syncDescriptor.clientAttribute);

            if(key == null) {
                // Existing client has no value for the relevant field.
                // Can't synchronize with this client.
                continue;
            }
            else {
                // If several existing clients share the same field value,
                // keep the one with more tickets in the dictionary.
                if(dict.objectForKey(key) != null) {
                    Client conflictingClient = (Client)dict.objectForKey(key);
                    
                    if(conflictingClient.isDeleted()) {
                        // The conflicting client is itself already deleted.
                        // Replace it with the current client.
                        dict.setObjectForKey(aClient, key);
                    }
                    else if(_clientHasMoreUndeletedTicketsThanClient(aClient, conflictingClient)) {
                        // The current client should be put in the dict (matched
                        // later against an LDAP record) instead of the one I 
                        // just pulled from the dict. The previous one should
                        // be deleted.
                        dict.setObjectForKey(aClient, key);
                        conflictingClient.setDeleted(new Integer(1));
                    }
                    else {
                        // The client already in the dict is kept; the current
                        // client should be deleted.
                        aClient.setDeleted(new Integer(1));
                    }
                }
                else {
                    dict.setObjectForKey(aClient, key);
                }
            }
        }
        
        return dict;
    }

    private static NSMutableDictionary _createTechDictionaryForLdapConnection(
            LdapConnection lc, MDSProgressStatus status, ObjectWrapper stopFlagWrapper)
            throws MDSLdapClient.StoppedException 
    {
        NSMutableDictionary dict = new NSMutableDictionary();
        NSArray techs;
        Enumeration objEnum;
        Tech aTech;
        String key;
        
        status.setStatus("Caching existing tech records of the connection...");
        
        _syncDescriptorForLdapConnection(lc);
        
        techs = lc.synchronizedTechs();
        
        // Put all the existing techs--keyed on the lowercased user name--in a 
        // dictionary.
        for(objEnum = techs.objectEnumerator(); objEnum.hasMoreElements(); ) {
            if(Boolean.TRUE.equals(stopFlagWrapper.object())) {
                throw(new MDSLdapClient.StoppedException());
            }
            aTech = (Tech)objEnum.nextElement();
    
            key = aTech.userName();

            if(key == null) {
                // Existing tech has no value for the relevant field.
                // Can't synchronize with this tech.
                continue;
            }
            else {
                dict.setObjectForKey(aTech, key.toLowerCase());
            }
        }
        
        return dict;
    }

    private static Client _createAndInsertEmptyClientForLdapConnection(LdapConnection lc) {
        Client client = new Client();
        lc.editingContext().insertObject(client);
        client.setBaseDN(lc.normalizedBaseDN());

        client.setSubscriber(lc.subscriber());
        client.setLdapConnection(lc);

        return client;
    }

    private static void _verifyLdapRecordIsValid(LdapEntry aLdapRecord, LdapConnection lc) 
    	throws HelpDeskLdapSynchronizer.LdapSynchronizerException 
    {
    	_SyncDescriptor syncDescriptor;
        String authAttr;
        String syncValue;
        
        syncDescriptor = _syncDescriptorForLdapConnection(lc);
        
        // Make sure we have a value for the ldap attribute that will be
        // used to create the security principal for this record. 
        authAttr = (String)aLdapRecord.firstObjectForKey(lc.clientRDNAttribute());
        if(MDSUtils.isEmptyOrNullString(authAttr)) {
            throw new HelpDeskLdapSynchronizer.LdapSynchronizerException(
                "LDAP record has no value for authentication attribute '" + 
                lc.clientRDNAttribute() + "' (" + aLdapRecord + ")"
            );
        }
        
        // Now make sure we have a value for the sync attribute.
        syncValue = (String)aLdapRecord.firstObjectForKey(syncDescriptor.ldapAttribute);
        if(MDSUtils.isEmptyOrNullString(syncValue)) {
            throw new HelpDeskLdapSynchronizer.LdapSynchronizerException(
                	"Encountered LDAP record with no value for sync attribute " +
                	"'" + syncDescriptor.ldapAttribute + "' (" + aLdapRecord + 
                	")"
                );
        }
    }
    
    private static void _syncClientsWithLdapRecords(
            NSMutableDictionary clientDictionary, NSMutableDictionary techDictionary, 
            NSArray ldapRecords, LdapConnection lc, MDSProgressStatus status,
            ObjectWrapper stopFlagWrapper)
            throws MDSLdapClient.StoppedException 
    {
        Enumeration      objEnum;
        LdapEntry        aLdapRecord;
        Client    		 matchingClient;
        Tech      		 matchingTech;
        String           syncValue;
        Object           matchingObject;
        _SyncDescriptor  syncDescriptor;
        int 			 count;
        String           userName;
        
        status.setStatus("Synchronizing clients and techs with LDAP records...");
        status.setStatusStopCount(ldapRecords.count());
        
        syncDescriptor = _syncDescriptorForLdapConnection(lc);
        
        // Keep track of the number of ldap records we process, so
        // we can put descriptive messages in the status updater.
        count = 0;
        
        for(objEnum = ldapRecords.objectEnumerator(); objEnum.hasMoreElements(); ) {
            if(Boolean.TRUE.equals(stopFlagWrapper.object())) {
                throw(new MDSLdapClient.StoppedException());
            }
        	
        	status.setStatusCurrentCount(count++);
            aLdapRecord = new LdapEntry((NSDictionary) objEnum.nextElement());
            
            try {
                _verifyLdapRecordIsValid(aLdapRecord, lc);
            }
            catch(LdapSynchronizerException e) {
                _logger.warn(e + " Skipping record...");
                continue; // to next LDAP entry
            }
            syncValue = (String)aLdapRecord.firstObjectForKey(syncDescriptor.ldapAttribute);
            
            // Try to find this record's "sync-key" value in the client dictionary.
            matchingObject = clientDictionary.objectForKey(syncValue);

            if(FOUND_IN_LDAP_MARKER.equals(matchingObject)) {
                // There is more than one LDAP record with this sync key!
                // Show an error message and skip.
                _logger.warn("Duplicate LDAP record found for sync value " + syncDescriptor.ldapAttribute + 
                        " = '" + syncValue + ":" + " (" + aLdapRecord + "). Skipping...");
                continue;
            }

            boolean isNewClient = false;
            matchingClient = (Client)matchingObject;
            if(matchingClient == null ||
                    matchingClient.isDeleted()) {
                // No undeleted client previously associated with this LDAP
                // connection has this sync value. Therefore, we should
                // check to see if there is another (undeleted) client in the 
                // subscriber database that matches this sync value. If so,
                // update it (and it will be associated with this LDAP, and 
                // should not be deleted). If not, add a new client to the 
                // subscriber database.
                Client undeletedDbClient = _searchDatabaseForUndeletedClientWithSubscriberIdMatchingSyncValue(
                	lc.editingContext(), lc.subscriberId(), syncDescriptor, syncValue
                );
                if(undeletedDbClient != null) {
                    // Database already has a client with that sync value.
                    _logger.info("Found matching client in database: " +
                        syncDescriptor.clientAttribute + " = '" + syncValue + "'");
                    matchingClient = undeletedDbClient;
                }
                else if(matchingClient != null) {
                	// database has no undeleted record with this sync attr value, but this
                	// connection has a matching deleted one; it will be undeleted below.
                	_logger.info("Found client previously deleted from this "
                			+ "LDAP connection: " + syncDescriptor.clientAttribute + " = " +
                			"'" + syncValue + "'");
                }
                else {
                	// There is no client in database with that sync value. Add one.
                    String authAttr = (String)aLdapRecord.firstObjectForKey(
                        lc.clientRDNAttribute()
                    );
                    _logger.info("Adding client (" + lc.clientRDNAttribute() + "='" +
                    		authAttr + "') to database . . .");
                    matchingClient = _createAndInsertEmptyClientForLdapConnection(lc);
                    isNewClient = true; // Client is not undeleted, or we would not be
                    // in this else block. We will send an email message later if 
                    // preferences dictate.
                }
            }
            
            // If we get here, the client we matched has the right
            // sync value, and we can update its record. The clientDictionary
            // is updated as we go, so later LDAP records with the same sync
            // value are reported as duplicates.
            _setClientAttributesFromLdapEntry(matchingClient, aLdapRecord, lc);
            clientDictionary.setObjectForKey(FOUND_IN_LDAP_MARKER, syncValue);
            
            // Send an email if the preferences dictate that a message be sent.
            if(isNewClient) {
                _sendNewAccountEmailIfEnabled(matchingClient, lc);
            }

            // Now update an existing tech of this connection whose user name
            // matches this record's login attribute.
            userName = (String)aLdapRecord.firstObjectForKey(
                lc.loginAttribute()
            );
            if(!MDSUtils.isEmptyOrNullString(userName)) {
                // Try to find this record's user name in the tech 
                // dictionary. If it's not already there, we don't care!
                userName = userName.toLowerCase();
                matchingObject = techDictionary.objectForKey(userName);
                if(matchingObject == null || FOUND_IN_LDAP_MARKER.equals(matchingObject)) {
                    // This LDAP record cannot be found among the existing techs.
                    // Do nothing with it.
                }
                else {
                    matchingTech = (Tech)matchingObject;
                    
                    // Update tech record and mark as found in LDAP.
                    _setTechAttributesFromLdapEntry(matchingTech, aLdapRecord, lc);
                    techDictionary.setObjectForKey(FOUND_IN_LDAP_MARKER, userName);
                }
            }
        }

        if(!new Integer(1).equals(lc.leaveDeletedClients())) {
        	status.setStatus("Removing clients no longer included in the directory...");
        }
        _deleteUnmarkedClients(lc, clientDictionary);
        
        status.setStatus("Saving changes...");
        Thread.yield();

        lc.setLastSyncDate(new NSTimestamp());
        lc.editingContext().saveChanges();
        lc.editingContext().invalidateAllObjects();
        
        status.setStatus("Done.");
    }
    
    private static void _throwErrorMessageIfTechsNotFound(NSDictionary connectionTechsDict, LdapConnection lc)
            throws MDSLdapClient.MDSLdapConnectionException 
    {
        NSMutableArray techsNotFound = new NSMutableArray();
        Tech tech;
        Object obj;
        Enumeration objEnum;
        String plurality;
        
        objEnum = connectionTechsDict.allKeys().objectEnumerator();
        while(objEnum.hasMoreElements()) {
            obj = connectionTechsDict.objectForKey(objEnum.nextElement());
            if(!FOUND_IN_LDAP_MARKER.equals(obj)) {
                tech = (Tech)obj;
                techsNotFound.addObject(
                    tech.fullName() + 
                    " [" + lc.loginAttribute() + "=\"" + tech.userName() + "\"]"
                );
            }
        }
        
        if(techsNotFound.count() > 0) {
            plurality = techsNotFound.count() == 1 ? "" : "s";
            String msg;
            msg = "(WARNING) Could not find LDAP record" + plurality + 
            	" for the following tech" + plurality +
            	" assigned to this connection:<br><br>&nbsp;&nbsp;" +
            	techsNotFound.componentsJoinedByString("<br>&nbsp;&nbsp;");
            throw(new MDSLdapClient.MDSLdapConnectionException(msg));
        }
    }
    
    private static Client _mostActiveClient(NSArray clients) {
        Enumeration objEnum;
        Client mostActiveClient = null;
        Client aClient;
        
        if(clients != null && clients.count() > 0) {
            mostActiveClient = (Client)clients.objectAtIndex(0);
            if(clients.count() > 1) {
                objEnum = clients.objectEnumerator();
                while(objEnum.hasMoreElements()) {
                    aClient = (Client)objEnum.nextElement();
    
                    if(_clientHasMoreUndeletedTicketsThanClient(aClient, mostActiveClient)) {
                        mostActiveClient = aClient;
                    }
                }
            }
        }
        
        return mostActiveClient;
    }

    private static Client _searchDatabaseForUndeletedClientWithSubscriberIdMatchingSyncValue(
    		EOEditingContext ec, Number subscriberId, _SyncDescriptor syncDescriptor, String syncValue
    ) {
        Client matchingClient = null;
        NSArray matchingClients;
        EOQualifier fetchQual;
        EOFetchSpecification fetchSpec;
        
        // Search db for client matching our criteria.
        fetchQual = EOQualifier.qualifierWithQualifierFormat(
                "(((deleted=0) or (deleted=nil)) and " +
                   "(subscriberId=%@) and " +
                   "(" + syncDescriptor.clientAttribute + " caseInsensitiveLike %@))",
                new NSArray(new Object[] {
                    subscriberId, 
                    syncValue
                })
        );
        fetchSpec = new EOFetchSpecification("Client", fetchQual, null);
        matchingClients = ec.objectsWithFetchSpecification(fetchSpec);
        
        // Of several matches, prefer the client with the most tickets.
        matchingClient = _mostActiveClient(matchingClients);
        
        return matchingClient;
    }

    private static void _deleteUnmarkedClients(LdapConnection lc, NSDictionary clientDictionary) {
        lc.editingContext();
        Enumeration objEnum;
        Object dictValue;
        boolean leaveDeletedClients = new Integer(1).equals(lc.leaveDeletedClients());
        boolean removeDeletedClients = new Integer(0).equals(lc.leaveDeletedClients());
        boolean inactivateDeletedClients = new Integer(2).equals(lc.leaveDeletedClients());

        // Handle those clients that had fields to be matched but that were
        // not matched against anything in the current LDAP records.
        for(objEnum = clientDictionary.allKeys().objectEnumerator(); objEnum.hasMoreElements(); ) {
            dictValue = clientDictionary.valueForKey((String)objEnum.nextElement());
            if(dictValue == null ||
                    !(dictValue instanceof Client)) {
                // Marked as found in LDAP; nothing to do.
            }
            else {
                // Leave, delete or inactivate the client as configured.
                Client aRemovedClient = (Client)dictValue;
                
                if(leaveDeletedClients) {
                    _logger.info(
                    	"Client no longer in LDAP Connection will remain undeleted: " +
                    	aRemovedClient.fullName() + " (Email: " + aRemovedClient.email() +
                    	" Username: " + aRemovedClient.userName() + ")"
                    );
                }
                else if(removeDeletedClients) {
                    aRemovedClient.setDeleted(new Integer(1));
                    
                    _logger.info("Deleting client no longer in LDAP Connection: " +
                            aRemovedClient.fullName() + " (Email: " + aRemovedClient.email() +
                            " Username: " + aRemovedClient.userName() + ")");
                }
                else if(inactivateDeletedClients) {
                	aRemovedClient.setInactive(new Integer(1));
                    
                    _logger.info("Inactivating client no longer in LDAP Connection: " +
                            aRemovedClient.fullName() + " (Email: " + aRemovedClient.email() +
                            " Username: " + aRemovedClient.userName() + ")");
                }
            }
        }
    }

    private static void _sendNewAccountEmailIfEnabled(Client client, LdapConnection lc) {
        // Now, if notifications for adding users are enabled, send the "Your
        // account has been created" message.
        boolean isHostedAdminAccount = (
                AppProperties.isHosted() &&
                new Integer(1).equals(lc.subscriberId())
        );
        if(AppProperties.isTestMode() || isHostedAdminAccount) {
            // If we're in test mode, or if this is the Hosted HelpDesk
            // administrator subscriber, do not send e-mails.
            _logger.debug("Running in test mode or from hosted admin account; " +
                    "no account-creation e-mail will be sent to " +
                    client.email() + 
                    ".");
        }
        else {
            try {
                EmailMessages.sendNewClientMessageIfEnabled(
                    lc.subscriber().preference(), client,
                    client.translationDictionaryFromLastLogin()
                );
            } catch (Exception e) {
                _logger.error("Created new client account for " +
                    client.email() + " but could not send an email due " +
                    "to the following error:", e
                );
            }
        }
    }

    private static void _setUserValueForKey(NSKeyValueCoding client, Object value, String key, LdapConnection lc) {
    	if(lc.ignoreBlankValuesBoolean() && 
    			(value == null || 
    					(value instanceof String && MDSUtils.isEmptyOrNullString((String)value)))) {
            // We don't want to overwrite an existing value with nothing.
            // Unfortunately, null values from LDAP will not overwrite existing values in helpdesk
    		// i.e. if existing value of attr STREET is "322 Sesame St." and LDAP returns nothing
    		// for that attribute for the corresponding entry, then nothing can be overwritten.
    		// This behavior is somewhat confusing when it happens on a particular attribute
    		// for one or two records.
            return;
        }
    	
        try {
        	client.takeValueForKey(value, key);
        }
        catch(NSKeyValueCoding.UnknownKeyException e) {
        	// shouldn't get this unless there's something wrong with the DB.
        	String msg = "INTERNAL ERROR: Could not set Client attribute '" + key + "': " + e;
        	_logger.error(msg, e);
        	throw new RuntimeException(msg, e);
        }
    }
    
    private static void _setTechAttributesFromLdapEntry(Tech tech, LdapEntry aLdapEntry, LdapConnection lc) {
    	tech.setPasswordCacheDate(null);
    	_logger.debug("Setting authentication principal for tech '" + tech.fullName() + 
    			"' to '" + aLdapEntry.firstObjectForKey(lc.clientRDNAttribute()) + "'...");
		_setUserAttributeWithLdapAttribute(tech, "rdn", aLdapEntry, lc.clientRDNAttribute(), lc);
    }
    
    private static void _setClientAttributesFromLdapEntry(Client client, LdapEntry aLdapEntry, LdapConnection lc) {
        // Clear any cached password.
        client.setPasswordCacheDate(null);

        // Ensure that this record is attached to the subscriber whose LDAP connection
        // is being synchronized.
        client.setSubscriber(lc.subscriber());

        // Undelete and reactivate the client.
        client.setDeleted(new Integer(0));
        client.setInactive(new Integer(0));

        client.setLdapConnection(lc);

        // OK, now let's get on with the task of updating the record: these are 
        // the non-custom client fields.
        _setUserAttributeWithLdapAttribute(client, "rdn", aLdapEntry, lc.clientRDNAttribute(), lc);
        _setUserAttributeWithLdapAttribute(client, "email", aLdapEntry, lc.emailAttribute(), lc);
        _setUserAttributesOrClearIfUnmapped(client, new String[] {"secondaryEmail"}, aLdapEntry, lc, true);
        _setUserAttributesOrClearIfUnmapped(client, new String[] { "phone", "phone2" }, aLdapEntry, lc);

        // PARSE AND SET FIRST NAME AND LAST NAME
        if(lc.useFullNameAttributeBoolean()) {
            MDSUtils.NameParser np = new MDSUtils.NameParser(
                (String)aLdapEntry.firstObjectForKey(lc.fullNameAttribute()));
            _setUserValueForKey(client, 
            	MDSDatabaseUtils.stringCutToModelWidth(client, "firstName", np.firstName(), "dbwhd"), 
            	"firstName", lc);
            _setUserValueForKey(client, 
            	MDSDatabaseUtils.stringCutToModelWidth(client, "lastName", np.lastName(), "dbwhd"), 
            	"lastName", lc);
        }
        else {
            _setUserAttributeWithLdapAttribute(client, "firstName", aLdapEntry, lc.firstNameAttribute(), lc);
            _setUserAttributeWithLdapAttribute(client, "lastName", aLdapEntry, lc.lastNameAttribute(), lc);
        }

        // SET CLIENT USERNAME
        _setUserNameFromLdapRecord(client, aLdapEntry, lc);
        _setClientLocationFromLdapRecord(client, aLdapEntry, lc);
        _setClientRoomFromLdapRecord(client, aLdapEntry, lc);
        _setClientDepartmentFromLdapRecord(client, aLdapEntry, lc);
        _setClientCustomFieldsFromLdapRecord(client, aLdapEntry, lc);
    }
    
    private static void _setUserAttributeWithLdapAttribute(NSKeyValueCoding client, String clientAttr, 
    		LdapEntry ldapEntry, String ldapAttr, LdapConnection lc) 
	{
    	_setUserAttributeWithLdapAttribute(client, clientAttr, ldapEntry, ldapAttr, lc, false);
    }

    private static void _setUserAttributeWithLdapAttribute(NSKeyValueCoding client, String clientAttr, 
    		LdapEntry ldapEntry, String ldapAttr, LdapConnection lc, boolean joinMultiples) 
    {
        Object clientValue = client.valueForKey(clientAttr);
        Object ldapValue = joinMultiples ? 
        		ldapEntry.joinedObjectsForKey(ldapAttr) : ldapEntry.firstObjectForKey(ldapAttr);
        String ldapValueStr = ldapValue == null ? "" : ldapValue.toString();
        String resizedValue;
        
        if(clientValue == null || !clientValue.equals(ldapValueStr)) {
            // field either has no value, or differs from the ldap value
            resizedValue = MDSDatabaseUtils.stringCutToModelWidth(
            	(EOCustomObject)client, clientAttr, ldapValueStr, "dbwhd"
            );
            _setUserValueForKey(client, resizedValue, clientAttr, lc);
        }
    }

    private static void _setUserAttributesOrClearIfUnmapped(NSKeyValueCoding client, String[] attributes, 
    		LdapEntry aLdapEntry, LdapConnection lc) 
    {
    	_setUserAttributesOrClearIfUnmapped(client, attributes, aLdapEntry, lc, false);
    }

    private static void _setUserAttributesOrClearIfUnmapped(NSKeyValueCoding client, String[] attributes, 
    		LdapEntry aLdapEntry, LdapConnection lc, boolean joinMultiples) 
    {
    	String lcAttribute;
    	String lcAttributeValue;
    	
    	for(int i = 0; i < attributes.length; i++) {
            lcAttribute = attributes[i] + "Attribute";
            lcAttributeValue = (String)lc.valueForKey(lcAttribute);
            
            if(!MDSUtils.isEmptyOrNullString(lcAttributeValue)) {
                _setUserAttributeWithLdapAttribute(client, attributes[i], aLdapEntry, lcAttributeValue, lc, joinMultiples);
            }
            else {
                // The user has not mapped any attribute to this client field.
            	// We assume from this that they are OK with clearing this field.
                if(lc.clearUnmappedAttributesBoolean()) {
                    client.takeValueForKey("", attributes[i]);
                }
            }
        }
    }

    private static void _setUserNameFromLdapRecord(
    		NSKeyValueCoding client, LdapEntry aLdapEntry, LdapConnection lc) 
    {
        if(lc.isActiveDirectoryBoolean() && !lc.isCustomSchema()) {
            // use sAMAccountName as the login name.
            String userName = (String)aLdapEntry.firstObjectForKey("sAMAccountName");
            if(MDSUtils.isEmptyOrNullString(userName)) {
                // Then get the e-mail address and trim off the "@domain"
                // portion, and use the user part
            	userName = MDSUtils.emailUserName(
            			(String)aLdapEntry.firstObjectForKey("mail")
            	);
                
                _logger.warn("Could not get sAMAccountName attribute for client '" +
                    client.valueForKey("fullName") + "'." + 
                    " Using account part of e-mail address instead: " +
                    userName
                );
            }
            client.takeValueForKey(userName, "userName");
        }
        else {
            _setUserAttributeWithLdapAttribute(
                client, "userName", aLdapEntry, lc.loginAttribute(), lc
            );
        }
    }

    private static void _setClientLocationFromLdapRecord(Client client, LdapEntry aLdapEntry, LdapConnection lc) {
        Location loc;
        NSMutableDictionary locationDict;
        NSArray locs;
        EOEditingContext ec = lc.editingContext();
        
        if(lc.isFixedLocation()) {
            // A fixed location is specified.
            if(lc.fixedLocation() == null) {
                if(lc.ignoreBlankValuesBoolean()) {
                    // The fixed location is null, and blank values are
                    // ignored. Don't touch that stuff!
                    return;
                }

                client.setLocation(null);
            }
            else {
                client.setLocation(lc.fixedLocation());
            }
        }
        else if(!MDSUtils.isEmptyOrNullString(lc.locationAttribute())) {
            // A location is not fixed, but is dynamically specified.            
            if(lc.ignoreBlankValuesBoolean() && 
                    MDSUtils.isEmptyOrNullString(
                        (String)aLdapEntry.firstObjectForKey(lc.locationAttribute())
                    )) {
                // The attribute that is used to find this client's location
                // name is null or blank, and blank values are ignored.
                return;
            }
            else {
                _setUserAttributeWithLdapAttribute(
                    client, "locationName", aLdapEntry, lc.locationAttribute(), lc
                );
                if(MDSUtils.isEmptyOrNullString(client.locationName())) {
                    client.setLocation(null);
                }
                else {
                    loc = null;
                    
                    locationDict = new NSMutableDictionary();
                    locationDict.setObjectForKey(client.locationName(), "locationName");
                    locationDict.setObjectForKey(lc.subscriberId(), "subscriberId");
                    // Set this client's location to a <Location> object (creating one
                    // if necessary).
                    try {
                        locs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                                ec, "Location", "Locations", locationDict
                        );
                        
                        if(locs.count() > 0) {
                            // Location found, client's location = that Location.
                            loc = (Location)locs.objectAtIndex(0);
                        }
                        else if(lc.syncLocationsBoolean()) {
                            // We're required to create locations that don't exist yet.
                            _logger.warn("While syncing LDAP, could not find " +
                            		"Location object for location '" +
                                client.locationName() + "'. Adding...");

                            // Create and save the location in a temporary editing context.
                            final ObjectWrapper objWrapper = new ObjectWrapper();
                            try {
                                TemporaryEditingContext.execute(
                                		(EOObjectStoreCoordinator)ec.rootObjectStore(),
                                		new TemporaryEditingContext.Client() {
                                			public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                				Location loc = new Location();
                                				ec.insertObject(loc);
                                				loc.setLocationName(client.locationName());
                                				loc.setSubscriberId(lc.subscriberId());
                                				loc.setSubscriber(lc.subscriber());
                                				loc.setDeleted(new Integer(0));
                                				ec.saveChanges();
                                				objWrapper.setObject(
                                						MDSUtils.localInstanceOfObject(
                                								lc.editingContext(), loc
                                						)
                                				);
                                			}
                                		}
                                );
                            } catch (Throwable t) {
                                _logger.error("Error while attempting to save new location '" +
                                		client.locationName() + "': " + t, t);
                            }
                            loc = (Location)objWrapper.object();
                        }
                        else {
                            // Can't find that location, and we are allowed to create no
                            // new ones. So, client's location = null
                            _logger.warn("While syncing LDAP, could not find " +
                            		"Location object for location '" +
                                client.locationName() + "'.");
                            loc = null;
                        }
                    }
                    catch (Exception e) {
                        _logger.error("ERROR occurred while fetching location '" +
                            client.locationName() + "': " + e, e);
                    }
                    client.setLocation(loc);
                }
            }
        }
        else if(lc.clearUnmappedAttributesBoolean()) {
            client.setLocationName("");
            client.setLocation(null);
        }
    }

    private static void _setClientRoomFromLdapRecord(Client client, LdapEntry aLdapEntry, LdapConnection lc) {
        Room room;
        Preference aPreference = lc.preference();
        NSMutableDictionary roomDict;
        NSArray rooms;
        EOEditingContext ec = lc.editingContext();
        
        if(!MDSUtils.isEmptyOrNullString(lc.roomAttribute()) && aPreference.useRoomsBoolean()) {
            if(lc.ignoreBlankValuesBoolean() && 
                    MDSUtils.isEmptyOrNullString(
                        (String)aLdapEntry.firstObjectForKey(lc.roomAttribute())
                    )) {
                // The room attribute is blank, and blank values are
                // ignored. Leave room name unchanged!
                return;
            }
            else {
                _setUserAttributeWithLdapAttribute(
                    client, "roomName", aLdapEntry, lc.roomAttribute(), lc
                );
                if(MDSUtils.isEmptyOrNullString(client.roomName())) {
                    client.setRoom(null);
                }
                else {
                    if(client.location() == null) {
                        client.setRoom(null);
                    }
                    else {
                        room = null;
                        
                        roomDict = new NSMutableDictionary();
                        roomDict.setObjectForKey(client.location(), "location");
                        roomDict.setObjectForKey(client.roomName(), "roomName");
                        // Set this client's room to a <Room> object (creating one
                        // if necessary).
                        try {
                            rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                                ec, "Room", "Rooms", roomDict
                            );
                            if(rooms.count() > 0) {
                                // Room found, client's room = that Room.
                                room = (Room)rooms.objectAtIndex(0);
                            }
                            else if(lc.syncRoomsBoolean()) {
                                // We're required to create the room for this user since it doesn't exist.
                                _logger.warn("While syncing LDAP, " +
                                		"could not find Room object for room '" +
                                    client.roomName() + "' in location '" +
                                    client.locationName() + "'. Adding...");
                                final ObjectWrapper objWrapper = new ObjectWrapper();
                                try {
                                    TemporaryEditingContext.execute(
                                        (EOObjectStoreCoordinator)ec.rootObjectStore(),
                                        new TemporaryEditingContext.Client() {
                                            public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                                Room room = new Room();
                                                ec.insertObject(room);
                                                room.setRoomName(client.roomName());
                                                room.setSubscriberId(lc.subscriberId());
                                                room.setSubscriber(lc.subscriber());
                                                room.setLocation(
                                                	MDSUtils.localInstanceOfObject(ec, client.location())
                                                );
                                                room.setDeleted(new Integer(0));
                                                ec.saveChanges();
                                                objWrapper.setObject(
                                                		MDSUtils.localInstanceOfObject(lc.editingContext(), room)
                                                );
                                            }
                                        }
                                    );
                                } catch (Throwable t) {
                                    _logger.error("Error while attempting to save new room '" +
                                            client.roomName() + "': " + t, t);
                                }
                                room = (Room)objWrapper.object();
                            }
                            else {
                                // Can't find that room, and we are allowed to create no
                                // new ones. So, client's room = null
                                _logger.warn("While syncing LDAP, could not find " +
                                		"Room object for room '" +
                                    client.roomName() + "' in location '" +
                                    client.locationName() + "'.");
                                room = null;
                            }
                        }
                        catch (Exception ex) {
                            _logger.error("Error occured while syncing " +
                            		"room '" + client.roomName() +
                                "': " + ex, ex);
                        }
                        client.setRoom(room);
                    }
                }
            }
        }
        else if(lc.clearUnmappedAttributesBoolean()) {
            client.setRoomName("");
            client.setRoom(null);
        }
    }

    private static void _setClientDepartmentFromLdapRecord(Client client, LdapEntry aLdapEntry, LdapConnection lc) {
        Department dept;
        Preference aPreference = lc.subscriber().preference();
        NSMutableDictionary deptDict;
        NSArray depts;
        EOEditingContext ec = lc.editingContext();
        
        if(lc.isFixedDepartment() && aPreference.useDepartmentsBoolean()) {
            if(lc.fixedDepartment() == null) {
                if(lc.ignoreBlankValuesBoolean()) {
                    // Blank values are ignored.
                    return;
                }
                
                client.setDepartment(null);
            }
            else {
                client.setDepartment(lc.fixedDepartment());
            }
        }
        else if(!MDSUtils.isEmptyOrNullString(lc.departmentAttribute()) && aPreference.useDepartmentsBoolean()) {
            if(lc.ignoreBlankValuesBoolean() && 
                    MDSUtils.isEmptyOrNullString(
                        (String)aLdapEntry.firstObjectForKey(lc.departmentAttribute())
                    )) {
                // The attribute that is used to find this client's department
                // name is null or blank, and blank values are ignored.
                return;
            }
            else {
                _setUserAttributeWithLdapAttribute(
                    client, "departmentName", aLdapEntry, lc.departmentAttribute(), lc
                );
                
                _logger.info("   Set department to '" + client.departmentName() + "'");
                
                if(MDSUtils.isEmptyOrNullString(client.departmentName())) {
                    client.setDepartment(null);
                }
                else {
                    dept = null;
                    
                    deptDict = new NSMutableDictionary();
                    deptDict.setObjectForKey(client.departmentName(), "name");
                    deptDict.setObjectForKey(lc.subscriberId(), "subscriberId");
                    // Set this client's department to a <Department> object (creating one
                    // if necessary).
                    try {
                        depts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                                ec, "Department", "Departments", deptDict
                        );
                        
                        if(depts.count() > 0) {
                            // Department found, client's department = that department.
                            dept = (Department)depts.objectAtIndex(0);
                        }
                        else if(lc.syncDepartmentsBoolean()) {
                            // We're required to create the department for this user since it doesn't exist.
                            _logger.warn("While syncing LDAP, could not " +
                            		"find Department object for department '" +
                                client.departmentName() + "'. Adding...");
                            final ObjectWrapper objWrapper = new ObjectWrapper();
                            try {
                                TemporaryEditingContext.execute(
                                    (EOObjectStoreCoordinator)ec.rootObjectStore(),
                                    new TemporaryEditingContext.Client() {
                                        public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                            Department dept = new Department();
                                            ec.insertObject(dept);
                                            dept.setName(client.departmentName());
                                            dept.setSubscriber(lc.subscriber());
                                            dept.setSubscriberId(lc.subscriberId());
                                            dept.setDeleted(new Integer(0));
                                            ec.saveChanges();
                                            objWrapper.setObject(
                                            		MDSUtils.localInstanceOfObject(lc.editingContext(), dept));
                                        }
                                    }
                                );
                            } catch (Throwable t) {
                                _logger.error("Error while attempting to save " +
                                		"new department '" +
                                        client.departmentName() + "': " + t, t);
                            }
                            dept = (Department)objWrapper.object();
                        }
                        else {
                            // Can't find that department, and we are allowed to create no
                            // new ones. So, client's department = null
                            _logger.warn("While syncing LDAP, could not find " +
                            		"Department object for department '" +
                                client.departmentName() + "'.");
                            dept = null;
                        }
                    }
                    catch (Exception ex) {
                        _logger.error("Error occured while syncing department '" +
                            client.departmentName() + "': " +
                            ex, ex
                        );
                    }
                    client.setDepartment(dept);
                }
            }
        }
        else if(lc.clearUnmappedAttributesBoolean()) {
            client.setDepartmentName("");
            client.setDepartment(null);
        }
    }

    private static void _setClientCustomFieldsFromLdapRecord(
            Client client, LdapEntry aLdapEntry, LdapConnection lc)
    {
        Object value;
        CustomField field;
        NSArray customFields;
        Enumeration objEnum;
        String mapping;
        NSDictionary customFieldMappings;
        
        customFieldMappings = lc.filteredCustomFieldAttributes();
        
        // Now update the value of each custom client field that has a 
        // corresponding field mapping set up.
        customFields = client.customFieldHandler().customFieldsPaddedHeavy();
        for(objEnum = customFields.objectEnumerator(); objEnum.hasMoreElements(); ) {
            field = (CustomField)objEnum.nextElement();
            mapping = (String)customFieldMappings.objectForKey(
                field.definition().id().toString()
            );
            if(!MDSUtils.isEmptyOrNullString(mapping)) {
                value = aLdapEntry.firstObjectForKey(mapping);
                if((lc.ignoreBlankValuesBoolean()) && 
                        MDSUtils.isEmptyOrNullString((String)value)) {
                    // Blank values are ignored, and this record has no
                    // value; so, ignore it.
                    continue;
                }
                else {
                    field.setValue(value);
                }
            }
            else if(lc.clearUnmappedAttributesBoolean()) {
                // clear unmapped attributes is set, and there is no
                // custom client field mapping in place for the given attr.
                // So, clear the field!
                field.setValue(null);
            }
        }
    }
}
