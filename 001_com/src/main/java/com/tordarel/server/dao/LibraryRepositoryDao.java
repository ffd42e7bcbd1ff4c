package com.tordarel.server.dao;

import com.tordarel.server.persistent.LibraryRepository;

public class LibraryRepositoryDao extends AbstractDao<LibraryRepository> {
}
