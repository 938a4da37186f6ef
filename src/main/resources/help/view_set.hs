<?xml version="1.0" encoding="ISO-8859-1"?>
<helpset version="2.0">
  <title>Molecule Viewer Help</title>
  <maps>
    <homeID>viewer</homeID>
    <mapref location="view_map.jhm"/>
  </maps>
</helpset>
