/* Stand-in for the process manager client's WhereCondition: the SQL clause that selects instances. */
package com.oracle.bpel.client.util;

public class WhereCondition
{
  private String m_clause;

  public WhereCondition(String clause)
  {
    m_clause = clause;
  }

  public void appendOrderBy(String orderBy)
  {
    m_clause = m_clause + " order by " + orderBy;
  }

  public String getClause()
  {
    return m_clause;
  }
}
