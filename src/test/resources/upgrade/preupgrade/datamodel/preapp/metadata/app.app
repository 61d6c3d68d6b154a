<DeployAppMetadata><Id>preapp</Id><DesignMetas><DesignAppMeta><Id>preapp</Id><Number>preapp</Number></DesignAppMeta></DesignMetas></DeployAppMetadata>
