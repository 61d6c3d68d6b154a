<DeployAppMetadata><Id>DMAPP</Id><DesignMetas><DesignAppMeta><Id>DMAPP</Id><Number>dmapp</Number></DesignAppMeta></DesignMetas></DeployAppMetadata>
