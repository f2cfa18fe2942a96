// Database mode: loads the people updated since the end of the last window kept in the config table;
// on success the loader stores the new window and writes a log row.
//   ./graphloader example/database/people.groovy -graph demo -address 127.0.0.1
isDatabase = true
url = 'jdbc:h2:./example/database/demo;MODE=Oracle'
db = Database.connection(url).H2()
inputTable = 'PEOPLE'
category = 'demo'
zlcqType = 'people'
datePattern = 'yyyy-mm-dd hh24:mi:ss'

def connection = java.sql.DriverManager.getConnection(url)
def select = connection.prepareStatement("select zlcq_zt, to_char(zlcq_jssj, '" + datePattern + "') from B_DSE_LOADER_CONFIG where zlcq_type = ?")
select.setString(1, zlcqType)
def window = select.executeQuery()
window.next()
zlcqZt = window.getString(1)
zlcqKssj = window.getString(2)
zlcqJssj = new java.text.SimpleDateFormat('yyyy-MM-dd HH:mm:ss').format(new Date())
connection.close()

people = db.query("select name, age from PEOPLE where updated > (select zlcq_jssj from B_DSE_LOADER_CONFIG where zlcq_type = 'people')")
load(people).asVertices {
    label 'person'
    key 'name'
}
