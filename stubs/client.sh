#!/bin/sh
# STAND-IN for eXist 1.x's client.sh (see stubs/java/org/exist/client/Client.java), storing only:
#   client.sh -c /db/products -p file.xml
# into the folder store (EXIST_STORE, by default store/ of this repository); needs a build first.
here=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
    -Dexist.store="${EXIST_STORE:-$here/store}" \
    -Dcometa.databaseURI=xmldb:exist://localhost:8080/exist/xmlrpc \
    -Dcometa.logFile="${COMETA_LOG:-$here/cometalog.txt}" \
    org.exist.client.Client "$@"
