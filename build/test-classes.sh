#!/bin/bash
# Puts the classes of Robolectric's androidx.test:monitor AAR on the test class path.
set -e
cd "$(dirname "$0")/../target/test-classes"
for f in ../test-aars/*.aar; do jar xf "$f" classes.jar && jar xf classes.jar && rm classes.jar; done
