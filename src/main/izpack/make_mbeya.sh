#!/bin/sh
# make_mbeya.sh: creates the database Mbeya2 by hand, as installMbeya does with
# mysqladmin: "create Mbeya2", then "reload", as the mySQL user root.
# MAMP's mysqladmin is taken before the one on PATH.
# Usage: make_mbeya.sh [ROOTPW]
PATH=/Applications/MAMP/bin/mysql4/bin:$PATH
mysqladmin -uroot ${1:+"-p$1"} create Mbeya2 && mysqladmin -uroot ${1:+"-p$1"} reload
