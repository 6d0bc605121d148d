CREATE TABLE wishlist (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    url TEXT,
    description TEXT,
    rating REAL,
    icon TEXT,
    descriptor BLOB
);
