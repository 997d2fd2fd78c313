package com.sollavo.core.requests;

import com.sollavo.core.models.GenericListModel;

/**
 * Loads the browse list with the given id ("browse" is the root) as a GenericListModel.
 */
public class GenericListRequest extends ModelRequest {

    public GenericListRequest(String listId) {
        super("lists/" + listId + ".json", GenericListModel::new);
    }
}
