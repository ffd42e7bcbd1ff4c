package com.tordarel.server.dao;

import com.tordarel.server.persistent.DataSet;

public class DataSetDao extends AbstractDao<DataSet> {
}
