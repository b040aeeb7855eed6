package com.bravelin.whd;


/**
 * Bulk action on clients.
 */
public class ClientBulkAction extends BulkAction {

}
