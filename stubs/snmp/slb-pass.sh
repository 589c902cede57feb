#!/bin/sh
# Stands in for the load balancer's SNMP agent (enterprise 1.3.6.1.4.1.3375): an snmpd "pass"
# script serving its three address tables with loopback addresses, so the host-name lookups stay
# on this machine. snmpd calls it with -g OID (get) or -n OID (get-next); it prints OID, type and
# value, or nothing.
awk -v op="$1" -v req="${2#.}" '
function cmp(a, b,   x, y, n, m, i) {
  n = split(a, x, "."); m = split(b, y, ".")
  for (i = 1; i <= n && i <= m; i++) if (x[i] + 0 != y[i] + 0) return (x[i] + 0 < y[i] + 0) ? -1 : 1
  return (n < m) ? -1 : (n > m)
}
BEGIN {
  t = "1.3.6.1.4.1.3375.1.1."
  # virtual servers (index: address.port), real servers, server-group members
  o[1] = t "3.2.1.1.127.0.0.1.80";    v[1] = "127.0.0.1"
  o[2] = t "3.2.1.1.127.0.0.2.443";   v[2] = "127.0.0.2"
  o[3] = t "8.2.1.2.1.127.0.0.3.80";  v[3] = "127.0.0.3"
  o[4] = t "8.2.1.2.1.127.0.0.1.80";  v[4] = "127.0.0.1"
  o[5] = t "104.2.1.4.127.0.0.2.443"; v[5] = "127.0.0.2"
  o[6] = t "104.2.1.4.127.0.0.4.80";  v[6] = "127.0.0.4"
  best = 0
  for (i = 1; i <= 6; i++) {
    if (op == "-g" && cmp(o[i], req) == 0) best = i
    if (op == "-n" && cmp(o[i], req) > 0 && (best == 0 || cmp(o[i], o[best]) < 0)) best = i
  }
  if (best) printf ".%s\nipaddress\n%s\n", o[best], v[best]
}'
